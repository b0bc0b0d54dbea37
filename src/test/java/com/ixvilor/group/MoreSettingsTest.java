/*
 * Robolectric tests for the More menu, About page, settings screen, reminder service and crash
 * reporting, run against the fake server from ServerTest and the statically imported login, str
 * and waitFor helpers. Tests share the static IxvilorApp.app singleton and change its userInfo
 * directly, so account, city and binding must be set before an activity or service is built. The
 * reminder test also changes the default time zone and leaves a worker thread behind, and
 * stopReminders undoes both after each test.
 */
package com.ixvilor.group;

import static com.ixvilor.group.AddressBindTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.ixvilor.group.mine.db.RemindDbAdapter;
import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.Topics;
import com.ixvilor.group.mine.exception.ExceptionHandler;

/** Issue 14: More, about, settings, the reminder service and the crash report. */
public class MoreSettingsTest extends ServerTest {

    /**
     * Read once when the class loads, so stopReminders can put back the zone that the reminder
     * test replaces.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void stopReminders() throws Exception {
        // RemindService's reminder thread runs while threadForever holds; end it so no later test inherits it.
        IxvilorApp.app.threadForever = false;
        // Every live thread is matched by class name, so a worker left by any service built in the
        // test is stopped. Each join waits up to five seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("RemindService$DealThread")) {
                t.interrupt();
                t.join(5000);
            }
        }
        // Set back to true only after the joins, or a service created by a later test would see
        // the flag cleared and its loop would end at once.
        IxvilorApp.app.threadForever = true;
        TimeZone.setDefault(ZONE);
    }

    /**
     * Casts the view to TextView, so the id must name a TextView or a ClassCastException follows.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the launch
     * caused by its own click. If the click starts nothing, the call fails with a
     * NullPointerException.
     */
    private static String started(Activity a, int rowId) {
        a.findViewById(rowId).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void moreRowsForNoAccountAndForALoggedInOne() {
        // No login has happened yet, so the account row shows the login prompt and every
        // account-only row is hidden.
        MoreActivity none = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals(str(R.string.logonoff), text(none, R.id.account_login));
        for (int id : new int[] { R.id.account_balance_layout, R.id.rl_bind_mobile, R.id.rl_discount, R.id.synchronize_layout,
                R.id.address_list }) {
            assertEquals(View.GONE, none.findViewById(id).getVisibility());
        }

        String name = login("more");
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // a name over 20 characters is cut to 18 and "..."
        assertEquals(name.substring(0, 18) + "... " + str(R.string.logined), text(more, R.id.account_login));
        // A freshly logged-in account shows its balance as the yuan sign followed by "0.0".
        assertEquals(str(R.string.str_yuan_sign) + "0.0", text(more, R.id.account_balance));
        assertEquals(str(R.string.clickbind_mobile), text(more, R.id.tv_bind_info));
        assertEquals(View.VISIBLE, more.findViewById(R.id.address_list).getVisibility());
        more.findViewById(R.id.rl_bind_mobile).performClick();
        Intent bind = shadowOf(more).getNextStartedActivity();
        assertEquals(BindMobileActivity.class.getName(), bind.getComponent().getClassName());
        // The fallback value is true, so this passes only if the extra is present and false.
        assertFalse(bind.getBooleanExtra("isupdatePage", true));
        assertEquals(AddressListActivity.class.getName(), started(more, R.id.address_list));
        assertEquals(AppSettingActivity.class.getName(), started(more, R.id.app_setting));
        assertEquals(AboutIxvilorActivity.class.getName(), started(more, R.id.about_ixvilor));
        assertEquals(AppActivity.class.getName(), started(more, R.id.other_app));
        more.findViewById(R.id.synchronize_layout).performClick();
        // The fallback value is false, so the sync row must send syn=true.
        assertTrue(shadowOf(more).getNextStartedActivity().getBooleanExtra("syn", false));

        // a bound mobile shows masked, and the row opens the change page
        IxvilorApp.app.userInfo.getAccount().setBindMobile("1");
        // Masking keeps the first three and last four digits, so "13812345678" becomes
        // "138****5678".
        IxvilorApp.app.userInfo.getAccount().setMobile("13812345678");
        // A new activity is built so that its setup reads the changed account.
        MoreActivity bound = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertTrue(text(bound, R.id.tv_bind_info).contains("138****5678"));
        bound.findViewById(R.id.rl_bind_mobile).performClick();
        assertTrue(shadowOf(bound).getNextStartedActivity().getBooleanExtra("isupdatePage", false));
    }

    @Test
    public void aboutShowsTheServicePhoneAndDialsIt() {
        AboutIxvilorActivity about = Robolectric.buildActivity(AboutIxvilorActivity.class).setup().get();
        assertTrue(text(about, R.id.about_phone).contains(IxvilorApp.app.SERVICE_PHONE_NUMBER));
        about.findViewById(R.id.about_phone).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + IxvilorApp.app.SERVICE_PHONE_NUMBER, dial.getDataString());
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        // logged out: the ticket reminder and the time are not offered
        AppSettingActivity out = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals(View.GONE, out.findViewById(R.id.ticket_warm_relative).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.set_time_infowarm).getVisibility());
        login("set");
        City city = new City();
        city.setCode("beijing");
        city.setName("北京");
        IxvilorApp.app.userInfo.setCity(city);
        AppSettingActivity s = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals("北京", text(s, R.id.city));
        // 09:30 is the reminder time a new login starts with.
        assertEquals("09:30", text(s, R.id.set_time_text));
        // Reads the current flag first, so the check holds whichever way the picture option
        // started.
        boolean pictures = IxvilorApp.app.showNetImage;
        s.findViewById(R.id.checkbox_download).performClick();
        assertEquals(!pictures, IxvilorApp.app.showNetImage);
        CheckBox ticket = s.findViewById(R.id.ticket_warm_checkbox);
        // The ticket reminder starts checked. The click below unchecks it, and the day-group box
        // is toggled as well.
        assertTrue(ticket.isChecked());
        ticket.performClick();
        s.findViewById(R.id.day_group_checkbox).performClick();
        s.findViewById(R.id.set_time_infowarm).performClick();
        // The dialog opened by the time row is the most recent one.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread callbacks queued by the OK button, so the label shows the picked
        // time padded to "07:05".
        ShadowLooper.idleMainLooper();
        assertEquals("07:05", text(s, R.id.set_time_text));

        // A second, separate activity shows "07:05" and both boxes unchecked, which proves the
        // values were saved rather than only kept by the first screen.
        AppSettingActivity again = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals("07:05", text(again, R.id.set_time_text));
        assertFalse(((CheckBox) again.findViewById(R.id.ticket_warm_checkbox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.day_group_checkbox)).isChecked());
    }

    /**
     * Returns null until a notification with that id is posted. The tests use id 0 for the daily
     * message, 1 for the topic, 2 for the new version and 3 for the due ticket.
     */
    private static Notification shown(int id) {
        NotificationManager nm = (NotificationManager) IxvilorApp.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** Taps a reminder: its PendingIntent starts the service again with the intent it carries. */
    private static Intent tap(ServiceController<RemindService> c, int id) {
        Intent i = shadowOf(shown(id).contentIntent).getSavedIntent();
        // Intents the service starts are recorded on the application's shadow, so the next started
        // activity is read from there.
        c.withIntent(i).startCommand(0, 2);
        return shadowOf(IxvilorApp.app).getNextStartedActivity();
    }

    /**
     * The code doubles as the display name. Each city the tests pick leads to a different first
     * notification.
     */
    private static void city(String code) {
        City c = new City();
        c.setCode(code);
        c.setName(code);
        IxvilorApp.app.userInfo.setCity(c);
    }

    @Test
    public void remindServiceNotifiesAndATapOpensTheDeal() throws Exception {
        // a local day time, so the daily message (09:00-21:59) is fetched whatever the hour here
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour, so local time is always about noon. For example, a
        // UTC hour of 3 gives GMT+9, 0 gives GMT+12 and 23 gives GMT-11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        int sec = Calendar.getInstance().get(Calendar.SECOND);
        // Outside seconds 10 to 45, the test sleeps until second 10 of a minute. At second 50 it
        // waits (70-50)%60 = 20 s; at second 5 it waits 65%60 = 5 s. This keeps the minute written
        // to remind_time current while the service starts.
        if (sec < 10 || sec > 45) {
            Thread.sleep(((70 - sec) % 60) * 1000L);
        }
        Calendar now = Calendar.getInstance();
        // The user id has to match the 4242 prefix of the ticket list key saved below.
        IxvilorApp.app.userInfo.getAccount().setUserId(4242);
        RemindDbAdapter db = new RemindDbAdapter(IxvilorApp.app).open();
        ContentValues v = new ContentValues();
        v.put("is_daily_buy_remind", "true");
        v.put("remind_time", new SimpleDateFormat("HH:mm").format(now.getTime()));
        db.savePublicRemindSet(v, false);
        db.close();
        // The deal ends one day from now, written as yyyy-MM-dd HH:mm:ss inside dealendtime.
        now.add(Calendar.DAY_OF_MONTH, 1);
        String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime());
        IxvilorApp.app.saveTicketList("4242_1", "<response><result>0</result><deal><dealid>1</dealid><codes><code>11</code></codes>"
                + "<promotion><id>100002</id><name>海鲜自助</name><priceoff>99</priceoff><type>1</type><dealendtime>" + end
                + "</dealendtime></promotion></deal></response>");
        city("beijing");

        ServiceController<RemindService> c = Robolectric.buildService(RemindService.class).create();
        // The service posts from its own thread, so waitFor polls until both the ticket
        // notification (3) and the daily message (0) appear.
        assertTrue(waitFor(() -> shown(3) != null && shown(0) != null));
        assertEquals(String.format(str(R.string.ticket_due), "海鲜自助"), String.valueOf(shown(3).tickerText));
        assertEquals("今日推荐：海鲜自助餐只要99元", String.valueOf(shown(0).tickerText));

        Intent main = tap(c, 0);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isProFromService", false));
        assertEquals("100002", ((Product) main.getSerializableExtra("product")).getId());
        Activity m = Robolectric.buildActivity(Main.class, main).setup().get();
        // peekNextStartedActivity leaves the queue as it is. Other launches are taken off with
        // getNextStartedActivity until ProductActivity comes up or the queue is empty.
        assertTrue(waitFor(() -> {
            Intent i = shadowOf(m).peekNextStartedActivity();
            while (i != null && !i.getComponent().getClassName().equals(ProductActivity.class.getName())) {
                shadowOf(m).getNextStartedActivity();
                i = shadowOf(m).peekNextStartedActivity();
            }
            return i != null;
        }));
        // The service is destroyed before the city changes, so the next one starts fresh.
        c.destroy();

        // another city's first message is a topic
        city("shanghai");
        ServiceController<RemindService> c2 = Robolectric.buildService(RemindService.class).create();
        assertTrue(waitFor(() -> shown(1) != null));
        assertEquals("魔都美食专题上线", String.valueOf(shown(1).tickerText));
        Intent topic = tap(c2, 1);
        // Tapping the topic notification passes a Topics whose id is t201.
        assertEquals("t201", ((Topics) topic.getSerializableExtra("topics")).getId());
        c2.destroy();

        // and another's is a new version, for clients from version 1 on
        city("shenzhen");
        ServiceController<RemindService> c3 = Robolectric.buildService(RemindService.class).create();
        assertTrue(waitFor(() -> shown(2) != null));
        assertEquals("团购客户端3.0版发布，快来升级", String.valueOf(shown(2).tickerText));
        // Tapping the version notification starts an activity with isUpdateFromService set.
        assertTrue(tap(c3, 2).getBooleanExtra("isUpdateFromService", false));
        c3.destroy();
    }

    @Test
    public void appInstallsExceptionHandlerAndBugReportReachesServer() {
        // The app registers its ExceptionHandler as the default handler for uncaught exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        StringWriter w = new StringWriter();
        new IllegalStateException("测试崩溃").printStackTrace(new PrintWriter(w));
        // The count before sending is also the index of the new report, so get(before) reads
        // exactly that report.
        int before = server.bugReports().size();
        IxvilorApp.app.netAgent.submitBug(w.toString());
        assertEquals(before + 1, server.bugReports().size());
        Map<String, String> report = server.bugReports().get(before);
        assertTrue(report.get("bug").startsWith("java.lang.IllegalStateException: 测试崩溃"));
        // The report carries the device IMEI from userInfo next to the stack trace text.
        assertEquals(IxvilorApp.app.userInfo.getIMEI(), report.get("imei"));
    }
}
