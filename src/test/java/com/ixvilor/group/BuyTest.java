/*
 * Drives DealActivity's buy flow from end to end against the test server. Each test first makes a
 * logged-in account with a server-side balance and a bound mobile (account). It then loads a
 * deal's XML into IxvilorApp.app.curProduct and builds DealActivity from an intent with no extras
 * (openDeal), and fills step 1 (step1). From there it works the step 2 choices: a coupon, the
 * balance behind an SMS check, or a payment method. Outcomes are read in three places: Robolectric
 * shadows (toasts, dialogs, started intents), the app's in-memory account, and the server's order
 * records.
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
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.utils.InfoLoader;

/** Issue 13: buying a deal, paying, the success screen, coupons and the balance. */
public class BuyTest extends ServerTest {

	/** A logged-in account with a balance and a bound mobile, as the server knows it after login. */
	static UserAccount account(String mail, double balance) {
		// The balance and bound mobile are set on the server after registering but before logging
		// in, so the login answer already carries them; a result of 0 from doAccountLogin is what
		// the test accepts as a successful login.
		UserAccount account = AccountTest.registerAccount(mail);
		server.setBalance(mail, balance);
		server.setBoundMobile(mail, "13900002222");
		assertEquals(0, IxvilorApp.app.netAgent.doAccountLogin(account));
		return account;
	}

	/** What ProductActivity2 does: the product as curProduct, then DealActivity with no extras. */
	static DealActivity openDeal(String pid) {
		// The XML path groups deals by the id divided by 10000 in integer division: pid 100013
		// gives 100013 / 10000 = 10, so the file is /prm/10/100013.xml.
		String xml = IxvilorApp.downUrl("http://mp.groupbuy.example/china/prm/" + (Integer.parseInt(pid) / 10000) + "/" + pid + ".xml", 1, true);
		XML2Product products = new XML2Product();
		assertTrue(IxvilorApp.parse(xml, products));
		// curProduct is set before the activity is built because the intent carries no extras;
		// setup() then runs create, start and resume.
		IxvilorApp.app.curProduct = products.getProduct(pid);
		return Robolectric.buildActivity(DealActivity.class, new Intent(IxvilorApp.app, DealActivity.class)).setup().get();
	}

	/** Text of the latest toast, plain or GlobalConstant's custom one. */
	static String toast() {
		// Returns null while no toast has been shown yet.
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		// The custom toast is recognised by its R.id.toast_textview child; any toast without that
		// child falls back to the shadow's plain text.
		if (t.getView() != null && t.getView().findViewById(R.id.toast_textview) != null) {
			return ((TextView) t.getView().findViewById(R.id.toast_textview)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The nick and mobile are always valid here, so a refusal after submit comes from the count,
	 * the address or state the test set up; callers that want a bad nick or mobile overwrite the
	 * field afterwards and click submit again.
	 */
	static void step1(DealActivity deal, String count) {
		((EditText) deal.findViewById(R.id.deal_step1_text_count)).setText(count);
		((EditText) deal.findViewById(R.id.deal_step1_text_nick)).setText("张三");
		((EditText) deal.findViewById(R.id.deal_step1_text_mobile)).setText("13800138000");
		deal.findViewById(R.id.deal_step1_btn_submit).performClick();
	}

	/** Asks for the SMS code and checks it; confirms the success dialog. */
	static void verifyBalance(DealActivity deal, String code) {
		// The code is awaited on the server before anything is typed; with code null the server's
		// latest code for the bound mobile is entered, otherwise the given one, which lets a test
		// enter a wrong code.
		deal.findViewById(R.id.tv_getcode).performClick();
		assertTrue(waitFor(() -> server.lastSmsCode("13900002222") != null));
		((EditText) deal.findViewById(R.id.et_enter_code)).setText(code == null ? server.lastSmsCode("13900002222") : code);
		deal.findViewById(R.id.tv_checkcode).performClick();
	}

	/** Waits until the activity starts one of the given class (skipping others); returns its intent. */
	static Intent nextStarted(Activity a, Class<?> cls) {
		// A one-element array lets the lambda keep the intent it polled.
		Intent[] next = new Intent[1];
		// Each poll takes the next started activity off the shadow's queue, so intents of other
		// classes are consumed and lost; polling stops at the first intent of the wanted class.
		assertTrue(waitTicking(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(cls.getName())));
		return next[0];
	}

	@Test
	public void buyWithDeliveryPaidByBalanceAndCouponReachesSuccess() {
		// A balance of 200, one coupon worth 20, and a default address, which DealActivity is
		// expected to fill in by itself; "0" at index 0 of addAddress's answer is taken as
		// success.
		account("buy@example.com", 200);
		String coupon = server.addCoupon("buy@example.com", 20, 0, 5, "满0减20");
		Address a = new Address();
		a.setName("李四");
		a.setPhone("13700001111");
		a.setProvince("北京");
		a.setCity("北京");
		a.setDistrict("朝阳区");
		a.setDetail("幸福路1号");
		a.setPostcode("100000");
		a.setDefaultAdd("1");
		assertEquals("0", InfoLoader.addAddress(a).get(0));

		DealActivity deal = openDeal("100013"); // 59 yuan, delivery, free from 2
		TextView address = deal.findViewById(R.id.deal_step1_text_address);
		// The address arrives asynchronously, so the label is polled until it shows the saved
		// detail line.
		assertTrue(waitFor(() -> "幸福路1号".equals(address.getText().toString())));
		step1(deal, "2");

		// coupon: UseDiscountCodeActivity lists the account's coupons; a tap checks it
		deal.findViewById(R.id.use_discount_code_layout).performClick();
		// The coupon screen is started for result, so the test builds it from that intent and
		// later hands its result back to the deal screen by hand through receiveResult.
		ShadowActivity.IntentForResult req = shadowOf(deal).getNextStartedActivityForResult();
		assertEquals(UseDiscountCodeActivity.class.getName(), req.intent.getComponent().getClassName());
		UseDiscountCodeActivity use = Robolectric.buildActivity(UseDiscountCodeActivity.class, req.intent).setup().get();
		ListView list = use.findViewById(R.id.use_discount_list);
		// The coupon list fills asynchronously; exactly one usable coupon is expected.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		shadowOf(list).performItemClick(0);
		assertTrue(waitTicking(use::isFinishing));
		shadowOf(deal).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(use).getResultIntent());
		// The balance still to pay is 2 × 59 = 118, minus the 20 coupon, which gives 98; the "¥"
		// sign is stripped before parsing.
		assertEquals(98f, Float.valueOf(((TextView) deal.findViewById(R.id.use_balance)).getText().toString().replace("¥", "")), 0.001f);

		verifyBalance(deal, null);
		// The balance can be spent only after the SMS check passes; its success dialog is
		// confirmed and the main looper idled before step 2 is submitted.
		boolean checked = waitTicking(() -> ShadowAlertDialog.getLatestAlertDialog() != null && deal.getString(R.string.check_balanc_success)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(checked);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		deal.findViewById(R.id.deal_step2_btn_submit).performClick();
		Intent success = nextStarted(deal, BuySuccessActivity.class);
		// 98 of the 200 balance was spent, so the app's account holds 102.
		assertEquals(0f, IxvilorApp.app.userInfo.getAccount().getBalance() - 102f, 0.01f);

		// The server's only order for the account is paid and carries the delivery address, and
		// the ticket list now has one entry.
		String id = server.orderIds("buy@example.com").get(0);
		assertEquals("1", server.order(id).get("paid"));
		assertTrue(server.order(id).get("address").contains("幸福路1号"));
		assertEquals(1, IxvilorApp.app.netAgent.getTicketList(true, 0, 0).getSize());

		// the success screen: name, count, total; "my tickets" opens the account's tickets
		BuySuccessActivity done = Robolectric.buildActivity(BuySuccessActivity.class, success).setup().get();
		// Non-digits are stripped from the count label, so its surrounding words do not affect the
		// check.
		assertEquals("2", ((TextView) done.findViewById(R.id.success_deal_count)).getText().toString().replaceAll("\\D", ""));
		done.findViewById(R.id.success_search).performClick();
		Intent my = shadowOf(done).getNextStartedActivity();
		assertEquals(MyIxvilorActivity.class.getName(), my.getComponent().getClassName());
		// "My tickets" opens MyIxvilorActivity on selector index 0; the default of -1 would mean
		// the extra is absent.
		assertEquals(0, my.getIntExtra("initSelectorIndex", -1));
	}

	@Test
	public void moneyLeftGoesThroughPaypalUnpaidThenPaid() {
		// With a balance of 0 and an 89 deal, the whole price goes through the cashier; the empty
		// allow-split value covers deals that send none.
		account("pay@example.com", 0);
		DealActivity deal = openDeal("100004"); // 89 yuan
		IxvilorApp.app.curProduct.setAllowSplit(""); // a deal that gives no allow-split value
		step1(deal, "1");
		// alipay_wap chooses the web cashier, which opens PaypalActivity for result with a url
		// naming the new order's id.
		deal.findViewById(R.id.alipay_wap).performClick();
		deal.findViewById(R.id.deal_step2_btn_submit).performClick();
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		assertTrue(waitTicking(() -> (req[0] = shadowOf(deal).getNextStartedActivityForResult()) != null));
		assertEquals(PaypalActivity.class.getName(), req[0].intent.getComponent().getClassName());
		String id = server.orderIds("pay@example.com").get(0);
		assertTrue(req[0].intent.getStringExtra("url").contains("dealid=" + id));
		// The cashier screen is only built from the intent; its result is handed back by the test
		// itself.
		Robolectric.buildActivity(PaypalActivity.class, req[0].intent).setup();

		// back from the cashier: still unpaid on the server → the unpaid dialog
		shadowOf(deal).receiveResult(req[0].intent, Activity.RESULT_CANCELED, null);
		// Both returns use RESULT_CANCELED, so the outcome follows the server's paid flag, not the
		// result code: unpaid gives the deal_fail_msg dialog, and paid starts BuySuccessActivity.
		AlertDialog unpaid = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(deal.getString(R.string.deal_fail_msg), shadowOf(unpaid).getMessage().toString());
		// the test sets it paid → the success screen
		server.setPaid(id, true);
		shadowOf(deal).receiveResult(req[0].intent, Activity.RESULT_CANCELED, null);
		nextStarted(deal, BuySuccessActivity.class);
	}

	@Test
	public void orderChecksLimitAddressMobileAndSmsCode() {
		// Balance 50; deal 100004 costs 89, so the whole balance is applied in step 2 below.
		account("rules@example.com", 50);
		DealActivity deal = openDeal("100013"); // delivery, at most 5 a deal, no address yet
		EditText count = deal.findViewById(R.id.deal_step1_text_count);
		count.setText("6");
		// Typing 6 over the limit of 5 shows deal_max_limit with 5 and puts 5 back in the field at
		// once, without a submit.
		assertEquals(String.format(deal.getString(R.string.deal_max_limit), 5), toast());
		assertEquals("5", count.getText().toString());
		TextView address = deal.findViewById(R.id.deal_step1_text_address);
		assertTrue(waitFor(() -> deal.getString(R.string.str_address_is_null).equals(address.getText().toString())));
		// With no saved address, a delivery deal refuses step 1 with input_express_info.
		step1(deal, "1");
		assertEquals(deal.getString(R.string.input_express_info), toast());

		// This deal has no delivery, so no address is needed; a five-digit mobile is refused with
		// input_phohe_error, and an empty nick with input_name.
		DealActivity other = openDeal("100004"); // no delivery
		step1(other, "1");
		((EditText) other.findViewById(R.id.deal_step1_text_mobile)).setText("12345");
		other.findViewById(R.id.deal_step1_btn_submit).performClick();
		assertEquals(other.getString(R.string.input_phohe_error), toast());
		((EditText) other.findViewById(R.id.deal_step1_text_mobile)).setText("13800138000");
		((EditText) other.findViewById(R.id.deal_step1_text_nick)).setText("");
		other.findViewById(R.id.deal_step1_btn_submit).performClick();
		assertEquals(other.getString(R.string.input_name), toast());

		// step 2: 50 of the balance needs the SMS code; a wrong one is refused with the server's message
		step1(other, "1");
		// The argument is evaluated before verifyBalance asks for a new code, and picks whichever
		// of two fixed codes differs from the last code the server sent; the server's refusal text
		// then appears as the toast.
		verifyBalance(other, "000000".equals(server.lastSmsCode("13900002222")) ? "111111" : "000000");
		assertTrue(waitTicking(() -> "验证码错误".equals(toast())));
		// Submitting without a passed check shows the auth_safe dialog, and the server records no
		// order.
		other.findViewById(R.id.deal_step2_btn_submit).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(other.getString(R.string.auth_safe), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(server.orderIds("rules@example.com").isEmpty());
	}

	@Test
	public void payMethodsCouponsAndBalanceScreens() throws Exception {
		// Balance 30 and two coupons; only the first of them is listed as usable.
		account("ways@example.com", 30);
		server.addCoupon("ways@example.com", 10, 0, 5, "十元券");
		server.addCoupon("ways@example.com", 5, 0, -1, "过期券");
		// my coupons: only the usable one
		MyDiscountActivity mine = Robolectric.buildActivity(MyDiscountActivity.class).setup().get();
		ListView coupons = mine.findViewById(R.id.my_discount_list);
		assertTrue(waitFor(() -> coupons.getAdapter() != null && coupons.getAdapter().getCount() == 1));
		// left before its list arrives: the loading animation stops with the screen
		org.robolectric.android.controller.ActivityController<MyDiscountActivity> gone = Robolectric.buildActivity(MyDiscountActivity.class).create();
		gone.destroy();
		assertTrue(framesStopped(gone.get().timerHandler));

		// a typed code the account does not have is refused (checkcoupon)
		Intent useIntent = new Intent(IxvilorApp.app, UseDiscountCodeActivity.class).putExtra("promotionid", 100004)
				.putExtra("dealnum", 1).putExtra("cityname", "北京");
		// The typed code is checked with the server; a code the account does not hold is refused
		// with discount_code_invalid, and the screen stays open.
		UseDiscountCodeActivity use = Robolectric.buildActivity(UseDiscountCodeActivity.class, useIntent).setup().get();
		((EditText) use.findViewById(R.id.use_discount_code_edit)).setText("Q000000");
		use.findViewById(R.id.use_discount_code_ok).performClick();
		assertTrue(waitTicking(() -> use.getString(R.string.discount_code_invalid).equals(toast())));
		assertFalse(use.isFinishing());

		// the balance to use: not more than the account has, nor than is needed; a float back
		Intent balIntent = new Intent(IxvilorApp.app, UseBalanceActivity.class).putExtra("needbalance", 20f).putExtra("usebalance", 0f);
		// needbalance 20 and usebalance 0 prefill the field with 20, the smaller of the 20 needed
		// and the 30 held.
		UseBalanceActivity bal = Robolectric.buildActivity(UseBalanceActivity.class, balIntent).setup().get();
		EditText money = bal.findViewById(R.id.use_balance_edit);
		assertEquals("20", money.getText().toString());
		money.setText("31");
		bal.findViewById(R.id.use_balance_ok).performClick();
		// 31 is more than the balance of 30, so account_not_enough.
		assertEquals(bal.getString(R.string.account_not_enough), toast());
		money.setText("25");
		bal.findViewById(R.id.use_balance_ok).performClick();
		// 25 is within the balance but above the 20 needed, so use_balance_exceed.
		assertEquals(bal.getString(R.string.use_balance_exceed), toast());
		money.setText("12.5");
		bal.findViewById(R.id.use_balance_ok).performClick();
		// 12.5 passes both checks and comes back as a float extra.
		assertEquals(12.5f, shadowOf(bal).getResultIntent().getFloatExtra("usebalance", 0), 0.001f);

		// nothing paid from the balance: the Alipay client (not installed) asks to install it; WeChat is not installed
		DealActivity deal = openDeal("100004");
		// The local balance is set to 0, so step 2 takes nothing from it and goes straight to the
		// payment app; the default method, with its app missing, shows a dialog titled 安装提示.
		IxvilorApp.app.userInfo.getAccount().setBalance(0);
		step1(deal, "1");
		deal.findViewById(R.id.deal_step2_btn_submit).performClick();
		assertTrue(waitTicking(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "安装提示".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		DealActivity wx = openDeal("100004");
		IxvilorApp.app.userInfo.getAccount().setBalance(0);
		step1(wx, "1");
		// alipay_weixin chooses the other payment app, whose absence shows the weixin_no_install
		// toast.
		wx.findViewById(R.id.alipay_weixin).performClick();
		wx.findViewById(R.id.deal_step2_btn_submit).performClick();
		assertTrue(waitTicking(() -> wx.getString(R.string.weixin_no_install).equals(toast())));
		// Each attempt still left an order on the server, so there are two.
		assertEquals(2, server.orderIds("ways@example.com").size());
	}
}
