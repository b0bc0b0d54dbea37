/*
 * Runs the account calls of the app's own NetAgent against the in-process server. Each test opens
 * a session with trySessionLogin, then registers an account through the UserAccount object held by
 * the app's userInfo and logs in with it. The agent writes its results back into that object, so
 * user id and token are read from it after each call. A return of 0 means success, a negative
 * number failure.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.utils.http.NetAgent;

/** Issue 3: the session and the account against the replacement server, through NetAgent as IxvilorApp creates it. */
public class SessionTest extends ServerTest {

    @Test
    public void registerLogoutAndLoginAgain() {
        NetAgent agent = IxvilorApp.app.netAgent;
        // The flag is cleared before the session login; ServerTest clears it again after each
        // test.
        agent.setFlag(false);
        assertTrue(agent.trySessionLogin());
        UserAccount account = IxvilorApp.app.userInfo.getAccount();
        account.setName("reg@example.com");
        account.setMail("reg@example.com");
        account.setPassword("secret1");
        // Registering fills in a positive user id and leaves the account online.
        assertEquals(0, agent.doAccountRegister(account));
        int uid = account.getUserId();
        assertTrue(uid > 0);
        assertTrue(agent.isAccountOnline());

        agent.doAccountLogoffProc();
        // The token is blanked first, so a non-empty token afterwards can only come from this
        // login.
        account.setToken("");
        assertEquals(0, agent.doAccountLogin(account));
        assertEquals(uid, account.getUserId());
        assertFalse(account.getToken().isEmpty());
        assertEquals(0f, account.getBalance(), 0.001f);
    }

    @Test
    public void wrongPasswordGetsErrorAndNoToken() {
        NetAgent agent = IxvilorApp.app.netAgent;
        agent.setFlag(false);
        assertTrue(agent.trySessionLogin());
        UserAccount account = IxvilorApp.app.userInfo.getAccount();
        account.setName("pw@example.com");
        account.setMail("pw@example.com");
        account.setPassword("right");
        assertEquals(0, agent.doAccountRegister(account));
        account.setPassword("wrong");
        // Blanking the token first shows that the failed login writes none.
        account.setToken("");
        int result = agent.doAccountLogin(account);
        assertTrue(result < 0);
        assertEquals("", account.getToken());
    }
}
