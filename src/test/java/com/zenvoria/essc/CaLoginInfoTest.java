/*
 * Checks CaLoginInfo's login window. A token counts for under a minute from when it is set and is
 * bound to the account first checked. It is cleared to "" once it lapses or another account asks.
 * Empty arguments, and a check made before any account is known, throw.
 */
package com.zenvoria.essc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvoria.essc.ca.base.CaLoginInfo;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;

public class CaLoginInfoTest {

    /**
     * Backdates the private "loginTiem" field by millis through reflection, so expiry can be
     * tested without waiting.
     */
    private static void age(CaLoginInfo info, long millis) throws Exception {
        Field f = CaLoginInfo.class.getDeclaredField("loginTiem");
        f.setAccessible(true);
        f.set(info, new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void tokenHoldsForOneMinute() throws Exception {
        CaLoginInfo info = new CaLoginInfo();
        assertFalse(info.checkLogin("uid-1"));
        info.setLoginToken("tk");
        assertTrue(info.checkLogin("uid-1"));
        assertTrue(info.checkLogin());
        age(info, 59_000);
        assertTrue(info.checkLogin());
        // At exactly 60,000 ms the check fails and the token is cleared; the earlier 59,000 ms
        // check passes and leaves a second of margin for the time the test itself takes.
        age(info, 60_000);
        assertFalse(info.checkLogin());
        assertEquals("", info.getLoginToken());
    }

    @Test
    public void anotherAccountIsNotLoggedIn() throws Exception {
        CaLoginInfo info = new CaLoginInfo();
        info.checkLogin("uid-1");
        info.setLoginToken("tk");
        assertFalse(info.checkLogin("uid-2"));
        assertEquals("", info.getLoginToken());
    }

    @Test
    public void emptyArgumentsAndNoAccountAreRefused() throws Exception {
        CaLoginInfo info = new CaLoginInfo();
        for (int i = 0; i < 3; i++) {
            try {
                if (i == 0) {
                    info.checkLogin();
                } else if (i == 1) {
                    info.checkLogin("");
                } else {
                    info.setLoginToken(null);
                }
                // fail() throws AssertionError, an Error rather than an Exception, so it escapes
                // the catch and fails the test whenever a call does not throw.
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("checkLogin错误"));
            }
        }
    }
}
