/*
 * Checks the DAOs and the certificate list adapter under Robolectric: AccountDao keeps a single
 * login account, CertDao scopes lookups by account name, AppInfoDao finds rows by app id, and
 * CertAdapter binds a row map to views located by field name.
 */
package com.alderel.umplus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alderel.umplus.adapter.CertAdapter;
import com.alderel.umplus.model.Account;
import com.alderel.umplus.model.AppInfoEx;
import com.alderel.umplus.model.Cert;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkDaoTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static Account account(String name) {
		Account a = new Account();
		a.setName(name);
		a.setStatus(1);
		return a;
	}

	@Test
	public void accountIsTheOneLoginRecord() {
		AccountDao dao = new AccountDao(ctx);
		assertEquals(0, dao.count());
		// An empty table gives count 0 and a null login account.
		assertNull(dao.getLoginAccount());
		dao.addAccount(account("alice"));
		Account a = dao.getLoginAccount();
		a.setStatus(3);
		a.setCopyIDPhoto("photo");
		dao.update(a);
		assertEquals(3, dao.getLoginAccount().getStatus());
		assertEquals("photo", dao.getLoginAccount().getCopyIDPhoto());
		// Adding a second account replaces the first: the count stays 1 and bob becomes the login
		// account.
		dao.addAccount(account("bob"));
		assertEquals(1, dao.count());
		assertEquals("bob", dao.getLoginAccount().getName());
	}

	@Test
	public void certsAreKeptPerAccount() {
		CertDao dao = new CertDao(ctx);
		Cert c = new Cert();
		c.setEnvsn("R1");
		c.setStatus(Cert.STATUS_UPLOAD_PKCS10);
		// addCert returns the new id and also writes it into the object passed in.
		int id = dao.addCert(c, "alice");
		assertEquals(id, c.getId());
		Cert other = new Cert();
		other.setEnvsn("R1");
		// Ids are shared across accounts: bob's row gets the next id.
		assertEquals(id + 1, dao.addCert(other, "bob"));

		// Both accounts hold envsn "R1"; the account name picks alice's row.
		Cert got = dao.getCertByEnvsn("R1", "alice");
		assertEquals(id, got.getId());
		got.setCertsn("0a1b");
		got.setStatus(Cert.STATUS_DOWNLOAD_CERT);
		dao.updateCert(got, "alice");
		assertEquals(Cert.STATUS_DOWNLOAD_CERT, dao.getCertByID(id).getStatus());
		// Certsn lookup ignores case, so the stored "0a1b" is found by "0A1B", yet it stays scoped
		// to the account.
		assertEquals(id, dao.getCertByCertsn("0A1B", "alice").getId());
		assertNull(dao.getCertByCertsn("0a1b", "bob"));
		assertEquals(1, dao.getAllCerts("bob").size());
		assertEquals(0, dao.getAllCerts("carol").size());

		dao.deleteCert(id);
		assertNull(dao.getCertByID(id));
		assertEquals(0, dao.getAllCerts("alice").size());
	}

	@Test
	public void appInfoByAppId() {
		AppInfoDao dao = new AppInfoDao(ctx);
		assertNull(dao.getAppInfoByAppID("A1"));
		AppInfoEx info = new AppInfoEx();
		info.setAppidinfo("A1");
		info.setName("Bank");
		dao.addAPPInfo(info);
		assertEquals("Bank", dao.getAppInfoByAppID("A1").getName());
	}

	@Test
	public void certRowShowsTheCertFields() {
		Map<String, String> row = Map.of("id", "1", "commonname", "Alice", "organization", "Org",
				"validtime", "2024 ~ 2026", "certtype", "SM2");
		CertAdapter adapter = new CertAdapter(ctx, List.of(row));
		android.view.View view = adapter.getView(0, null, new FrameLayout(ctx));
		for (String f : new String[] { "commonname", "organization", "validtime", "certtype" }) {
			// Each view id is resolved from the row key's name, so map keys and layout ids must
			// match.
			TextView tv = view.findViewById(MResource.getIdByName(ctx, "id", f));
			assertEquals(row.get(f), tv.getText().toString());
		}
	}
}
