/*
 * Robolectric tests for the address book and for mobile binding, run against the ServerTest
 * server. Small helpers register a fresh account, read toast text and type into fields. next
 * builds the activity a parent has just started from that parent's real intent, and back delivers
 * a child's result to its parent, so multi-screen flows run without a real activity stack. One
 * test adds, edits, sets a default for and deletes addresses, then checks the server's copy and a
 * failed list load. The other test binds a mobile number with an SMS code and then changes it.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.utils.http.NetAgent;

/** Issue 5: addresses and mobile binding, through the screens, against the replacement server. */
public class AddressBindTest extends ServerTest {

    /** Registers a fresh account through NetAgent (as SessionTest does); returns its name. */
    static String login(String prefix) {
        NetAgent agent = IxvilorApp.app.netAgent;
        agent.setFlag(false);
        assertTrue(agent.trySessionLogin());
        // System.nanoTime makes each name unique, so repeated registrations across tests do not
        // collide on the server.
        String name = prefix + System.nanoTime() + "@example.com";
        UserAccount account = IxvilorApp.app.userInfo.getAccount();
        account.setName(name);
        account.setMail(name);
        account.setPassword("secret1");
        assertEquals(0, agent.doAccountRegister(account));
        return name;
    }

    /** Text of the latest toast, plain or with the app's toast layout. */
    static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        View v = t.getView();
        // The app's custom toast layout keeps its text in toast_textview. Toasts without that view
        // fall back to the shadow's stored text.
        if (v != null && v.findViewById(R.id.toast_textview) != null) {
            return ((TextView) v.findViewById(R.id.toast_textview)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        return IxvilorApp.app.getString(id);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Builds the screen the parent just started, with the parent's own intent. */
    static <T extends Activity> T next(Activity parent, Class<T> c) {
        // peek leaves the intent in the queue, so a later back call can still take it. Each next
        // is paired with one back, or with an explicit getNextStartedActivity, so the queue stays
        // in step.
        Intent i = shadowOf(parent).peekNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Hands the child's result to the parent that started it. */
    static void back(Activity parent, Activity child) {
        // Takes the started intent off the parent's queue and feeds the child's result code and
        // data to the parent's result handler.
        Intent i = shadowOf(parent).getNextStartedActivity();
        shadowOf(parent).receiveResult(i, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Fills every field except the name and the street detail with fixed values, then presses
     * save. The caller decides whether the form should have finished.
     */
    private AddressActivity form(Activity parent, String name, String detail) {
        AddressActivity form = next(parent, AddressActivity.class);
        type(form, R.id.address_edit_name, name);
        type(form, R.id.address_edit_phone, "13900001111");
        type(form, R.id.address_edit_province, "北京");
        type(form, R.id.address_edit_city, "北京");
        type(form, R.id.address_edit_district, "朝阳区");
        type(form, R.id.address_edit_detail, detail);
        type(form, R.id.address_edit_postcode, "100020");
        form.findViewById(R.id.address_edit_save).performClick();
        return form;
    }

    private Address item(ListView lv, int pos) {
        return (Address) lv.getAdapter().getItem(pos);
    }

    private AddressDetailsActivity open(AddressListActivity list, int pos) {
        ListView lv = list.findViewById(R.id.address_list);
        // Clicks the row through a view from the adapter, so the list's item click listener fires
        // as it would for a tap.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        return next(list, AddressDetailsActivity.class);
    }

    @Test
    public void addEditDefaultAndDeleteAddresses() {
        String user = login("addr");
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        // An account with no addresses gets the empty-list toast when the list opens.
        assertTrue(waitFor(() -> str(R.string.str_address_is_null).equals(toastText())));

        // an empty name is refused with its message, the form stays open
        list.findViewById(R.id.add_address).performClick();
        AddressActivity refused = form(list, "", "建国路1号");
        assertEquals(str(R.string.input_name), toastText());
        assertFalse(refused.isFinishing());
        // Drops the refused form's intent from the queue, so the next call to next sees the
        // following form.
        shadowOf(list).getNextStartedActivity();

        for (String[] a : new String[][] { { "张三", "建国路1号" }, { "李四", "光华路2号" } }) {
            list.findViewById(R.id.add_address).performClick();
            AddressActivity f = form(list, a[0], a[1]);
            assertTrue(waitFor(f::isFinishing));
            back(list, f);
        }
        ListView lv = list.findViewById(R.id.address_list);
        // The two forms above were saved in order, so row 1 is the second address.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("李四", item(lv, 1).getName());

        // edit the second through its detail screen
        AddressDetailsActivity detail = open(list, 1);
        detail.findViewById(R.id.address_mod).performClick();
        AddressActivity edit = next(detail, AddressActivity.class);
        assertEquals("光华路2号", ((EditText) edit.findViewById(R.id.address_edit_detail)).getText().toString());
        type(edit, R.id.address_edit_detail, "光华路9号");
        edit.findViewById(R.id.address_edit_save).performClick();
        assertTrue(waitFor(edit::isFinishing));
        back(detail, edit);
        // After the edit's result comes back, the detail screen already shows the new street
        // detail before returning to the list.
        assertEquals("光华路9号", ((TextView) detail.findViewById(R.id.address_detail)).getText().toString());
        detail.findViewById(R.id.address_back).performClick();
        back(list, detail);
        assertEquals("光华路9号", item(lv, 1).getDetail());

        // make it the default
        detail = open(list, 1);
        detail.findViewById(R.id.address_set).performClick();
        AddressDetailsActivity d2 = detail;
        assertTrue(waitFor(d2::isFinishing));
        back(list, detail);
        // Only one address is the default: marking row 1 clears row 0.
        assertTrue(item(lv, 1).isDefault());
        assertFalse(item(lv, 0).isDefault());

        // delete the first
        detail = open(list, 0);
        detail.findViewById(R.id.address_del).performClick();
        AddressDetailsActivity d3 = detail;
        assertTrue(waitFor(d3::isFinishing));
        back(list, detail);
        assertEquals(1, lv.getAdapter().getCount());

        // the server kept the same, and a fresh list shows it
        assertEquals(1, server.addresses(user).size());
        // The server's one remaining record ends with the kept address's name and a default flag
        // of 1.
        assertTrue(server.addresses(user).get(0).endsWith("|李四|1"));
        // A new list screen loads from the server, so this checks the edit and the default were
        // stored, not only shown.
        AddressListActivity again = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        ListView lv2 = again.findViewById(R.id.address_list);
        assertTrue(waitFor(() -> lv2.getAdapter() != null));
        assertEquals("光华路9号", item(lv2, 0).getDetail());
        assertTrue(item(lv2, 0).isDefault());

        // the list could not be loaded; an address added then is listed
        serverOutOfReach();
        AddressListActivity failed = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        assertTrue(waitFor(() -> str(R.string.str_get_address_fail_please_try_again_later).equals(toastText())));
        serverInReach();
        failed.findViewById(R.id.add_address).performClick();
        AddressActivity f = form(failed, "王五", "长安街3号");
        assertTrue(waitFor(f::isFinishing));
        back(failed, f);
        // An address added after a failed load still appears as row 0 of that list.
        assertEquals("长安街3号", item((ListView) failed.findViewById(R.id.address_list), 0).getDetail());
    }

    @Test
    public void bindMobileWithSmsCodeThenChangeIt() {
        String user = login("bind");
        BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class,
                new Intent(IxvilorApp.app, BindMobileActivity.class).putExtra("isupdatePage", false)).setup().get();
        // A ten-digit number is refused with a local message before anything is sent.
        type(bind, R.id.et_bind_number, "1381234567");
        bind.findViewById(R.id.iv_get_authcode).performClick();
        assertEquals(str(R.string.mobilenumerror), toastText());

        type(bind, R.id.et_bind_number, "13812345678");
        bind.findViewById(R.id.iv_get_authcode).performClick();
        // Waits until the server has recorded a code sent to the number.
        assertTrue(waitTicking(() -> server.lastSmsCode("13812345678") != null));
        String code = server.lastSmsCode("13812345678");
        // Builds a wrong code by changing the sixth character: a 9 becomes 0 and any other digit
        // goes up by one, so 123459 becomes 123450.
        String wrong = code.substring(0, 5) + (code.charAt(5) == '9' ? '0' : (char) (code.charAt(5) + 1));
        // The code goes into the same field and is submitted with the same button, so once a code
        // has been sent the screen uses them for the code step.
        type(bind, R.id.et_bind_number, wrong);
        bind.findViewById(R.id.iv_get_authcode).performClick();
        assertTrue(waitTicking(() -> "验证码错误".equals(toastText())));

        type(bind, R.id.et_bind_number, code);
        bind.findViewById(R.id.iv_get_authcode).performClick();
        assertTrue(waitTicking(() -> ShadowAlertDialog.getLatestAlertDialog() != null && str(R.string.bind_success)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's OK before the account and the finish are checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        UserAccount account = IxvilorApp.app.userInfo.getAccount();
        // A bindMobile value of "1" marks the account as bound.
        assertEquals("1", account.getBindMobile());
        assertEquals("13812345678", account.getMobile());
        assertTrue(bind.isFinishing());
        assertEquals("13812345678", server.boundMobile(user));

        // change: the code goes to the bound number, the new one must be typed twice alike
        BindMobileActivity upd = Robolectric.buildActivity(BindMobileActivity.class,
                new Intent(IxvilorApp.app, BindMobileActivity.class).putExtra("isupdatePage", true)).setup().get();
        // The bound number is shown masked, with the middle four digits of 13812345678 replaced by
        // asterisks.
        assertEquals("138****5678", ((EditText) upd.findViewById(R.id.et_ever_bind_number)).getText().toString());
        type(upd, R.id.et_now_bind_number, "13987654321");
        type(upd, R.id.et_now_bind_number_again, "13987654320");
        upd.findViewById(R.id.tv_getcode_again).performClick();
        // The two new-number entries differ, so the request is refused locally.
        assertEquals(str(R.string.number_two_error), toastText());
        type(upd, R.id.et_now_bind_number_again, "13987654321");
        upd.findViewById(R.id.tv_getcode_again).performClick();
        // The change code is sent to the number already bound, so the wait looks for a new code
        // for that number that differs from the first.
        assertTrue(waitTicking(() -> server.lastSmsCode("13812345678") != null
                && !code.equals(server.lastSmsCode("13812345678"))));
        type(upd, R.id.et_enter_now_authcode, server.lastSmsCode("13812345678"));
        upd.findViewById(R.id.bt_update).performClick();
        assertTrue(waitTicking(upd::isFinishing));
        // A successful change finishes the screen and updates both the local account and the
        // server.
        assertEquals(str(R.string.bind_success), toastText());
        assertEquals("13987654321", account.getMobile());
        assertEquals("13987654321", server.boundMobile(user));
    }
}
