/*
 * Robolectric tests for the recommended-apps list and the feedback form, run against the
 * ServerTest server. The app tests load AppActivity, check its rows and the download page, and
 * simulate a pull-down with raw touch events. They do this both with the network switched off
 * through the ConnectivityManager shadow and with the server out of reach. The feedback tests send
 * a message and read it back from the server, including a slow run after the session has been
 * dropped. They also check the local refusals for blank, too long and offline input.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.ixvilor.group.mine.domain.AppRecommend;
import com.ixvilor.group.mine.widget.MyListView;

/** Issue 6: recommended apps and feedback against the replacement server. */
public class AppsFeedbackTest extends ServerTest {

    private static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) IxvilorApp.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void appsListPageAndDownload() {
        // visible() attaches the window, so the list lays out children that getChildAt can return.
        AppActivity apps = Robolectric.buildActivity(AppActivity.class, new Intent()).setup().visible().get();
        final MyListView lv = apps.findViewById(R.id.app_lv);
        // the list has the pull-to-refresh header in row 0, then the server's three apps
        assertTrue(waitFor(() -> {
            // Each poll advances the main looper by 100 ms, so posted UI work and delays run while
            // waiting. The expected count of 4 is the header plus three apps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return lv.getAdapter() != null && lv.getAdapter().getCount() == 4;
        }));
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.GONE, apps.findViewById(R.id.appdescloadlinearlayout).getVisibility());
        // Child 2 skips the header and the first app.
        TextView name = lv.getChildAt(2).findViewById(R.id.app_name);
        TextView brief = lv.getChildAt(2).findViewById(R.id.app_short_info);
        assertEquals("地铁通", name.getText().toString());
        assertEquals("城市地铁线路查询", brief.getText().toString());

        shadowOf(lv).performItemClick(2);
        Intent page = shadowOf(apps).getNextStartedActivity();
        assertEquals(AppDownloadActivity.class.getName(), page.getComponent().getClassName());
        AppDownloadActivity d = Robolectric.buildActivity(AppDownloadActivity.class, page).setup().get();
        assertEquals("地铁通", text(d, R.id.appload_appname));
        assertEquals("5.6M", text(d, R.id.appload_appsize));
        assertEquals("1.5.3", text(d, R.id.appload_appversion));
        assertTrue(text(d, R.id.app_long_info).startsWith("地铁通收录全国主要城市的地铁线路"));
        d.findViewById(R.id.app_load).performClick();
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        AppRecommend app = (AppRecommend) page.getSerializableExtra("appRecommend");
        // The download button opens the app's URL, the .apk link carried in the page's extra, and
        // then closes the page.
        assertEquals(app.getUrl(), view.getData().toString());
        assertTrue(app.getUrl().endsWith(".apk"));
        assertTrue(d.isFinishing());

        // pulling the list down with no network gives info_error and folds the header back
        setOffline();
        long t = SystemClock.uptimeMillis();
        // DOWN at y 10, MOVE to y 600, then UP at 600 makes a 590-pixel downward drag that starts
        // a refresh.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 600, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 600, 0));
        assertTrue(waitFor(() -> apps.getString(R.string.info_error).equals(ShadowToast.getTextOfLatestToast())));
        // The failed refresh keeps the four rows already shown.
        assertEquals(4, lv.getAdapter().getCount());
    }

    /** The server out of reach: the list and a pull-down say info_error, and the list can be pulled again. */
    @Test
    public void unreachableServerLetsTheListBePulledAgain() {
        serverOutOfReach();
        AppActivity apps = Robolectric.buildActivity(AppActivity.class, new Intent()).setup().visible().get();
        final MyListView lv = apps.findViewById(R.id.app_lv);
        // Each of three rounds waits for the error toast, clears it and pulls again, so every pull
        // must raise a new toast of its own.
        for (int pull = 0; pull < 3; pull++) {
            assertTrue(waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return apps.getString(R.string.info_error).equals(ShadowToast.getTextOfLatestToast());
            }));
            ShadowToast.reset();
            long t = SystemClock.uptimeMillis();
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 600, 0));
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 600, 0));
        }
    }

    private FeedBackActivity openFeedback(String content, String contact) {
        FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class, new Intent()).setup().get();
        ((EditText) f.findViewById(R.id.comments_edit)).setText(content);
        ((EditText) f.findViewById(R.id.comments_contact_edit)).setText(contact);
        // Toasts are reset before submitting, so each check sees only this submission's toast.
        ShadowToast.reset();
        f.findViewById(R.id.comments_issue).performClick();
        return f;
    }

    @Test
    public void feedbackIsSentAndHeld() throws Exception {
        IxvilorApp.app.netAgent.setFlag(false);
        // A session is opened first, so the first send does not need to log in.
        assertTrue(IxvilorApp.app.netAgent.trySessionLogin());
        final int before = server.feedbacks().size();
        FeedBackActivity f = openFeedback("团购\n很好用", "13800001111");
        assertTrue(waitFor(() -> server.feedbacks().size() > before));
        // the form closes on a message posted 500 ms after the send
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return f.isFinishing();
        }));
        assertEquals(f.getString(R.string.feed_back_success), ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> held = server.feedbacks();
        Map<String, String> last = held.get(held.size() - 1);
        // The line break in the content is not kept: two lines are held as one string.
        assertEquals("团购很好用", last.get("content"));
        assertEquals("13800001111", last.get("contact"));

        // with the session offline, on a slow network, the form logs in first, sends, then closes
        // (the looper's clock runs at about twice real time, well inside the form's 10 s wait)
        IxvilorApp.app.netAgent.reset();
        assertTrue(withAnswers(SLOW, () -> {
            FeedBackActivity again = openFeedback("再说一句", "");
            return waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                return again.isFinishing();
            });
        }));
        // Exactly one more feedback was held after the slow run.
        assertEquals(held.size() + 1, server.feedbacks().size());
    }

    @Test
    public void feedbackChecks() {
        int before = server.feedbacks().size();
        // only tabs and line breaks count as no text
        FeedBackActivity f = openFeedback("\n\t\n", "");
        assertEquals(f.getString(R.string.feed_no_input), ShadowToast.getTextOfLatestToast());

        // 500 characters is the limit; one more is refused
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 501; i++) {
            b.append('好');
        }
        f = openFeedback(b.toString(), "");
        assertEquals(f.getString(R.string.feed_back_edit_content_limit), ShadowToast.getTextOfLatestToast());
        // shownToastCount counts from the reset in openFeedback, so the too-long text raised only
        // the one limit message.
        assertEquals(1, ShadowToast.shownToastCount());

        setOffline();
        f = openFeedback("没有网络", "");
        assertEquals(f.getString(R.string.feed_no_net), ShadowToast.getTextOfLatestToast());
        // Idles the looper so any delayed close would have run. The offline form stays open and
        // nothing reaches the server.
        ShadowLooper.idleMainLooper();
        assertFalse(f.isFinishing());
        assertEquals(before, server.feedbacks().size());
    }
}
