/*
 * Robolectric tests that drive the account screens against the server set up by ServerTest. The
 * login helper fills LoginActivity and presses a button, registerAccount gets an account
 * registered straight through NetAgent, and order places deals directly. The tests cover
 * registering from the home screen and logging out from More, and the login rules: a wrong
 * password, TYPE_BUY routing, and saved credentials reused by tryLogin. They also cover the
 * my-account order and ticket tabs and cancelling an unpaid order. waitFor and waitTicking poll
 * until background work has landed before each assertion.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixvilor.group.mine.domain.DealInfo;
import com.ixvilor.group.mine.domain.DealResult;
import com.ixvilor.group.mine.domain.Ticket;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.utils.http.NetAgent;

/** Issue 12: log in, register and log out; my account's tabs; an order's detail and its cancel. */
public class AccountTest extends ServerTest {

	/** Fills LoginActivity (opened the way showLogin opens it) and presses the given button. */
	static LoginActivity login(Intent intent, boolean register, String name, String pwd) {
		// setup takes the activity through create, start and resume, so its views exist before
		// fields are typed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		if (register) {
			// In register mode btn_register is clicked twice: once here before the mail field is
			// filled, and again below to submit.
			login.findViewById(R.id.btn_register).performClick();
			((EditText) login.findViewById(R.id.login_mail)).setText(name);
		} else {
			((EditText) login.findViewById(R.id.login_name)).setText(name);
		}
		((EditText) login.findViewById(R.id.login_pwd)).setText(pwd);
		login.findViewById(register ? R.id.btn_register : R.id.btn_login).performClick();
		return login;
	}

	/** Registers and logs in an account through NetAgent (as SessionTest does). */
	static UserAccount registerAccount(String mail) {
		NetAgent agent = IxvilorApp.app.netAgent;
		agent.setFlag(false);
		// The session login must succeed before registering, and doAccountRegister must return 0.
		assertTrue(agent.trySessionLogin());
		UserAccount account = IxvilorApp.app.userInfo.getAccount();
		account.setName(mail);
		account.setMail(mail);
		account.setPassword("secret1");
		assertEquals(0, agent.doAccountRegister(account));
		// Persists the registered account in the app's saved user info.
		IxvilorApp.app.saveUserInfo();
		return account;
	}

	@Test
	public void registerFromHomeLandsInMyAccountAndLogoutFromMore() {
		com.ixvilor.group.mine.domain.City city = new com.ixvilor.group.mine.domain.City();
		city.setCode("beijing");
		city.setName("北京");
		// A city is set on the app's user info before Main is built.
		IxvilorApp.app.userInfo.setCity(city);
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		Intent[] started = new Intent[1];
		// Polls until Main has started its next activity. The one-element array carries the
		// captured intent out of the lambda, which cannot assign a local variable.
		assertTrue(waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
		Activity home = Robolectric.buildActivity(IndexActivity.class, started[0]).setup().get();
		home.findViewById(R.id.btn_mymanzuo).performClick();
		Intent toLogin = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		LoginActivity login = login(toLogin, true, "home@example.com", "pw1234");
		// A successful registration finishes LoginActivity and leaves the account logged on, and
		// the next started screen must be MyIxvilorActivity.
		assertTrue(waitFor(login::isFinishing));
		assertTrue(IxvilorApp.app.isAccountLogon());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MyIxvilorActivity.class.getName(), next.getComponent().getClassName());

		// More shows the account rows; logout empties them
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		MoreActivity m = more.get();
		assertEquals(android.view.View.VISIBLE, m.findViewById(R.id.account_balance_layout).getVisibility());
		// Counting logout commands before the click lets the last assertion check that exactly one
		// more is sent, whatever earlier tests left in the server's log.
		int logouts = java.util.Collections.frequency(server.commands(), "logout");
		m.findViewById(R.id.login_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The logout goes through a confirmation dialog, so its positive button has to be pressed
		// before anything is sent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> m.findViewById(R.id.account_balance_layout).getVisibility() == android.view.View.GONE));
		assertFalse(IxvilorApp.app.isAccountLogon());
		assertEquals(android.view.View.GONE, m.findViewById(R.id.address_list).getVisibility());
		assertEquals(logouts + 1, java.util.Collections.frequency(server.commands(), "logout")); // sent once
	}

	@Test
	public void loginRulesWrongPasswordSavedAccountAndBuyTarget() {
		// The account starts with a balance of 12.5, which the successful login below must bring
		// back.
		server.createAccount("rules@example.com", "right1", 12.5);
		// wrong password: the server's message, still logged off
		LoginParam buy = new LoginParam();
		buy.setType(LoginParam.TYPE_BUY);
		// With TYPE_BUY in the loginParam extra, a successful login must go on to DealActivity.
		// The same intent is used for both attempts, and each login call builds a new activity.
		Intent intent = new Intent(IxvilorApp.app, LoginActivity.class).putExtra("loginParam", buy);
		ShadowToast.reset();
		LoginActivity bad = login(intent, false, "rules@example.com", "wrong");
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(bad.getString(R.string.name_psw_error), ShadowToast.getTextOfLatestToast());
		// After a wrong password the screen stays open, so the user can try again.
		assertFalse(bad.isFinishing());
		assertFalse(IxvilorApp.app.isAccountLogon());

		// right password with TYPE_BUY carries on to buying
		LoginActivity ok = login(intent, false, "rules@example.com", "right1");
		assertTrue(waitFor(ok::isFinishing));
		assertEquals(DealActivity.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
		assertEquals(12.5f, IxvilorApp.app.userInfo.getAccount().getBalance(), 0.001f);

		// the saved account logs in again: the daemon's tryAccountLogin with what was saved
		android.content.SharedPreferences sp = null;
		// Scans every shared-preferences file for the one holding this account name, because the
		// test does not fix the file name.
		for (String f : new java.io.File(IxvilorApp.app.getApplicationInfo().dataDir, "shared_prefs").list()) {
			android.content.SharedPreferences p = IxvilorApp.app.getSharedPreferences(f.replace(".xml", ""), 0);
			if ("rules@example.com".equals(p.getString("account_name", null))) {
				sp = p;
			}
		}
		assertNotNull(sp);
		assertEquals("right1", sp.getString("account_pwd", null));
		// The saved logoff flag must be false after a successful login. Its default of true makes
		// a missing key fail the check.
		assertFalse(sp.getBoolean("account_logoff", true));
		// reset, then setFlag(false), drops the current login, so tryLogin can only succeed from
		// the saved name and password.
		IxvilorApp.app.netAgent.reset();
		IxvilorApp.app.netAgent.setFlag(false);
		assertFalse(IxvilorApp.app.isAccountLogon());
		assertTrue(IxvilorApp.app.netAgent.tryLogin());
		assertTrue(IxvilorApp.app.isAccountLogon());
	}

	/** Places an order through NetAgent.doDeal as DealActivity does; balance > 0 needs the SMS code. */
	static DealResult order(String pid, int count, float balance) {
		UserAccount account = IxvilorApp.app.userInfo.getAccount();
		String code = "";
		if (balance > 0) {
			IxvilorApp.app.netAgent.GetAuthcode(account.getMobile(), "mobile-pay");
			code = server.lastSmsCode(account.getMobile());
		}
		DealInfo info = new DealInfo();
		info.setId(pid);
		info.setCount(String.valueOf(count));
		info.setMobile("13800138000");
		info.setUserName("张三");
		info.setAddress("");
		info.setSplit("0");
		info.setDiscount(String.valueOf(balance));
		info.setAuthcode(code);
		info.setDiscountCode("");
		info.setTypePay(0);
		DealResult r = IxvilorApp.app.netAgent.doDeal(info);
		assertEquals(0, r.getResult());
		account.setBalance(Float.parseFloat(r.getBalance()));
		return r;
	}

	@Test
	public void twoOrdersInTheirTabsOpenAndCancelReturnsBalance() {
		UserAccount account = registerAccount("orders@example.com");
		server.setBalance("orders@example.com", 300);
		server.setBoundMobile("orders@example.com", "13900001111");
		IxvilorApp.app.netAgent.doAccountLogin(account);
		DealResult paid = order("100004", 1, 89f);      // balance pays all: a ticket
		DealResult unpaid = order("100002", 1, 50f);    // 49 left to pay: an unpaid order
		assertEquals(0f, Float.valueOf(paid.getRemain()), 0.001f);
		// 300 minus 89 minus 50 leaves 161.
		assertEquals(161f, account.getBalance(), 0.01f);

		// The extra picks the view the screen opens on, and the checks below expect it to land on
		// unpaid orders.
		Intent intent = new Intent(IxvilorApp.app, MyIxvilorActivity.class).putExtra("initSelectorIndex", 1);
		MyIxvilorActivity my = Robolectric.buildActivity(MyIxvilorActivity.class, intent).setup().get();
		ListView list = my.findViewById(R.id.my_list);
		// unpaid tab first
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		Ticket t = (Ticket) list.getAdapter().getItem(0);
		assertEquals(unpaid.getDealId(), t.getId());
		// isLoadDeal and isLoadTicket are per-tab load flags on the app. Each wait checks the flag
		// together with the row count, so rows from the previous tab are not mistaken for the new
		// tab's.
		assertTrue(IxvilorApp.app.isLoadDeal[0]);
		my.findViewById(R.id.my_deal_tab1).performClick();
		assertTrue(waitFor(() -> IxvilorApp.app.isLoadDeal[1] && list.getAdapter().getCount() == 1));
		assertEquals(paid.getDealId(), ((Ticket) list.getAdapter().getItem(0)).getId());
		my.findViewById(R.id.my_selector_ticket).performClick();
		assertTrue(waitFor(() -> IxvilorApp.app.isLoadTicket[0] && list.getAdapter().getCount() == 1));
		assertEquals(1, ((Ticket) list.getAdapter().getItem(0)).getCodes().length);
		// a row that showed a refunded ticket, reused for a normal one without codes, shows no badge
		String two = "<response><result>0</result><deal><dealid>1</dealid><isfreeze>2</isfreeze><promotion><id>100004</id></promotion></deal>"
				+ "<deal><dealid>2</dealid><isfreeze>0</isfreeze><promotion><id>100002</id></promotion></deal></response>";
		com.ixvilor.group.mine.parser.XML2Ticket tickets = new com.ixvilor.group.mine.parser.XML2Ticket();
		// The hand-written XML must parse before setProductToList fills the ticket list. Its first
		// deal has isfreeze 2 and the second has isfreeze 0.
		assertTrue(IxvilorApp.parse(two, tickets));
		tickets.setProductToList(two);
		com.ixvilor.group.mine.adapter.MyIxvilorAdapter rows = new com.ixvilor.group.mine.adapter.MyIxvilorAdapter(my, tickets.getList());
		android.view.View row = rows.getView(0, null, list);
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.ticket_list_item_need_people).getVisibility());
		// Row 1 is rendered into the view returned for row 0, as the ListView does when it
		// recycles a row.
		rows.getView(1, row, list);
		assertEquals(android.view.View.GONE, row.findViewById(R.id.ticket_list_item_need_people).getVisibility());

		// open the unpaid order and cancel it
		my.findViewById(R.id.my_selector_deal).performClick();
		my.findViewById(R.id.my_deal_tab0).performClick();
		// The list is back on the deals view and its first tab, so row 0 is the unpaid order.
		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(my).getNextStartedActivity();
		assertEquals(0, detail.getIntExtra("type", -1));
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, detail).setup().get();
		order.findViewById(R.id.order_btn_cancel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitTicking(order::isFinishing));
		// Cancelling gives back the 50 taken from the balance, so 161 plus 50 is 211. The server
		// marks the order isfreeze 2, the same value the refunded row used above.
		assertEquals(211f, account.getBalance(), 0.01f);
		assertEquals("2", server.order(unpaid.getDealId()).get("isfreeze"));
		// The locally cached unpaid list in slot 0 is emptied by the cancel.
		assertEquals(0, IxvilorApp.app.xml2Deal[0].getSize());
	}
}
