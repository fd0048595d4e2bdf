/*
 * Runs AppLicenceDao through one lifecycle on the Robolectric application context: an empty table,
 * two inserts, lookups by row id and by app id, an update and a delete by app id. The licence
 * helper fills every field with a tag suffix, and text joins all seven fields with "|", so each
 * assertEquals checks a whole row at once.
 */
package com.alderel.umplus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alderel.umplus.model.AppLicence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLicenceDaoTest {

	private static AppLicence licence(String appid, String tag) {
		AppLicence l = new AppLicence();
		l.setAppid(appid);
		l.setApppackagename("pkg" + tag);
		l.setAuthkeyiD("key" + tag);
		l.setLicence("lic" + tag);
		l.setNotBefore("nb" + tag);
		l.setNotAfter("na" + tag);
		return l;
	}

	private static String text(AppLicence l) {
		return l.getId() + "|" + l.getAppid() + "|" + l.getApppackagename() + "|" + l.getAuthkeyiD() + "|"
				+ l.getLicence() + "|" + l.getNotBefore() + "|" + l.getNotAfter();
	}

	@Test
	public void keepsLicences() {
		AppLicenceDao dao = new AppLicenceDao(RuntimeEnvironment.getApplication());
		assertEquals(0, dao.getCount());
		// On an empty table queryAppLicence gives an object with id 0 and null fields, not null.
		assertEquals("0|null|null|null|null|null|null", text(dao.queryAppLicence()));

		int a = dao.addAPPLicence(licence("app1", "A"));
		// The apostrophe checks that a quote inside the app id is stored and matched as data.
		int b = dao.addAPPLicence(licence("o'neil", "B"));
		assertEquals(2, dao.getCount());
		assertEquals(a + "|app1|pkgA|keyA|licA|nbA|naA", text(dao.getAppLicenceByID(a)));
		assertEquals(b + "|o'neil|pkgB|keyB|licB|nbB|naB", text(dao.getAppLicenceByAppID("o'neil")));
		// Lookup by app id is exact: the prefix "o" finds nothing.
		assertNull(dao.getAppLicenceByAppID("o"));
		assertNull(dao.getAppLicenceByID(b + 1));

		AppLicence changed = licence("app1", "C");
		changed.setId(a);
		dao.updateAppLicence(changed);
		// With two rows stored, queryAppLicence returns the first one added, a, now holding the
		// tag C fields.
		assertEquals(a + "|app1|pkgC|keyC|licC|nbC|naC", text(dao.queryAppLicence()));

		dao.deleteAppLicenceByAppID("app1");
		assertEquals(1, dao.getCount());
		assertEquals(b, dao.queryAppLicence().getId());
	}
}
