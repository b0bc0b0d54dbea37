/*
 * Exercises IndexActivity, the home screen, against the test server. openHome saves Beijing as the
 * city, runs Main, builds the home screen from the intent Main starts, and waits until the deal
 * list has rows; it keeps the controller in a field so that close can tear the screen down at the
 * end. Shown titles are compared with the titles the server returns for a query string, so paging,
 * category and sort changes are checked through the query they should produce. Other tests cover
 * the banner, menu, map mode, shake sensor, version download, back key and lost network, plus
 * HttpThreadFileDownAgent used directly as a thread.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.ixvilor.group.mine.domain.Categorie;
import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.ShakeResuteInfo;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.domain.SortInfo;
import com.ixvilor.group.mine.domain.Topics;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.listener.HttpThreadFileDownAgentListener;
import com.ixvilor.group.mine.location.MyPoiOverlay;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.parser.XML2Topics;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.http.HttpThreadFileDownAgent;
import com.ixvilor.group.mine.utils.http.NetAgent;
import com.ixvilor.group.mine.widget.AutoSlideGallery;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Issue 9 (b)-(f): the home list, its map mode, shake, the new-version download and the exit dialog. */
public class HomeTest extends ServerTest {

    /**
     * Set by openHome; the tests that call openHome end with close, which destroys this screen.
     */
    private ActivityController<IndexActivity> controller;

    /** Main with a saved city, then the home screen it starts, idled until the list is there. */
    private IndexActivity openHome() {
        City city = new City();
        city.setCode("beijing");
        city.setName("北京");
        IxvilorApp.app.userInfo.setCity(city);
        // StartTest.nextStarted supplies the intent Main starts, which is IndexActivity's.
        Intent next = StartTest.nextStarted(Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        controller = Robolectric.buildActivity(IndexActivity.class, next).setup();
        IndexActivity index = controller.get();
        // The first page loads asynchronously, so the test waits until at least one title shows.
        assertTrue(waitFor(() -> titles(index).size() > 0));
        return index;
    }

    private void close() {
        // Walks the screen through pause, stop and destroy, in the platform's order.
        controller.pause().stop().destroy();
    }

    private static ListView list(IndexActivity index) {
        return index.findViewById(R.id.index_listview_content);
    }

    /** The deals the list shows (its adapter's position 0 is the category/sort row). */
    static List<String> titles(IndexActivity index) {
        List<String> l = new ArrayList<>();
        ListView list = list(index);
        if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null) {
            // The list wraps its adapter because it has header and footer views. Position 0 of the
            // wrapped adapter is the category/sort row and is skipped; the rest are SimpleProduct
            // rows. A hidden list, or one with no adapter yet, gives an empty list.
            ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (int i = 1; i < a.getCount(); i++) {
                l.add(((SimpleProduct) a.getItem(i)).getTitle());
            }
        }
        return l;
    }

    private static List<String> server(String query) throws Exception {
        return StartTest.serverTitles(query);
    }

    /** A view of the list's headers, row 0 or footers, as the list builds it. */
    private static View listPart(IndexActivity index, int position) {
        ListView list = list(index);
        // Positions count the header views too: 0 is the banner, 1 is the category/sort row, and
        // the last is the footer with the more button.
        return list.getAdapter().getView(position, null, list);
    }

    private static PopupWindow popup() {
        // The latest popup window shown anywhere in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void clickItem(AdapterView<?> v, Predicate<Object> which) {
        // Clicks the first item the predicate accepts, passing a freshly built view for it; the
        // test fails if no item matches.
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            if (which.test(v.getAdapter().getItem(i))) {
                v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
                return;
            }
        }
        fail("no such item");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListMorePagesCategoriesAndSort() throws Exception {
        IndexActivity index = openHome();
        // The first page's query: city beijing, all categories, offset 0, sort -1.
        assertEquals(server("cc=beijing&pt=all&ffst=0&st=-1"), titles(index));
        int footer = list(index).getAdapter().getCount() - 1;
        Button more = listPart(index, footer).findViewById(R.id.btn_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        // "More" appends the page at offset 15, and the button is then GONE.
        more.performClick();
        List<String> both = server("cc=beijing&pt=all&ffst=0&st=-1");
        both.addAll(server("cc=beijing&pt=all&ffst=15&st=-1"));
        assertTrue(waitFor(() -> titles(index).equals(both)));
        assertEquals(View.GONE, more.getVisibility());

        // the floating bar appears once row 0 scrolls away, and opens the same popups
        list(index).setSelection(4);
        // Selecting row 4 scrolls row 0 away; after 100 ms of looper time the floating bar sits in
        // its own window, found by scanning every root view for btn_shopping.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View bar = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root.findViewById(R.id.btn_shopping) != null) {
                bar = root;
            }
        }
        assertNotNull("floating bar", bar);
        ((CheckBox) bar.findViewById(R.id.btn_shopping)).setChecked(true);
        // Checking the bar's sort box opens the same sort popup that row 0 opens.
        assertTrue(popup().isShowing());
        assertNotNull(popup().getContentView().findViewById(R.id.sort_lv));
        popup().dismiss();
        list(index).setSelection(0);

        // category popup: a parent with sub categories shows them; a sub category reloads the list
        View row0 = listPart(index, 1);
        // The category popup needs the category list loaded first.
        assertTrue(waitFor(() -> IxvilorApp.app.xml2Categorie != null));
        ((CheckBox) row0.findViewById(R.id.btn_today_categorie)).setChecked(true);
        View cats = popup().getContentView();
        // Parent id "1" shows its sub list; choosing sub id "101" closes the popup, reloads with
        // pt=101, and puts the sub-category's name on the left label.
        clickItem((ListView) cats.findViewById(R.id.par_categorie), o -> ((Categorie) o).getId().equals("1"));
        ListView sub = cats.findViewById(R.id.sub_categorie);
        assertEquals(View.VISIBLE, sub.getVisibility());
        clickItem(sub, o -> ((Categorie.SubCategore) o).id.equals("101"));
        assertFalse(popup().isShowing());
        List<String> hotpot = server("cc=beijing&pt=101&ffst=0&st=-1");
        assertTrue(waitFor(() -> titles(index).equals(hotpot)));
        assertEquals("火锅", text(row0, R.id.index_first_left_tv));

        // sort popup: price, lowest first, in the same category
        ((CheckBox) row0.findViewById(R.id.btn_sort)).setChecked(true);
        // The sort keeps the chosen category: the query becomes pt=101 with st=2, and the right
        // label shows the chosen sort.
        clickItem((ListView) popup().getContentView().findViewById(R.id.sort_lv), o -> ((SortInfo) o).getInfo().equals("价格最低"));
        List<String> byPrice = server("cc=beijing&pt=101&ffst=0&st=2");
        assertTrue(waitFor(() -> titles(index).equals(byPrice)));
        assertEquals("价格最低", text(row0, R.id.index_first_right_tv));

        // the city's categories downloaded and saved, then read back; an answer cut off halfway is none and is not saved
        List<Categorie> downloaded = new InfoLoader().downCategorieList(false);
        // false downloads and saves the categories, true reads the saved copy; after the cut
        // answer yields null, the saved copy still has the full size, so the cut answer was not
        // written over it.
        assertEquals(IxvilorApp.app.xml2Categorie.getCategories().size(), downloaded.size());
        assertEquals(downloaded.size(), new InfoLoader().downCategorieList(true).size());
        assertNull(withAnswers(CUT, () -> new InfoLoader().downCategorieList(false)));
        assertEquals(downloaded.size(), new InfoLoader().downCategorieList(true).size());

        close();
    }

    @Test
    public void bannerTopicsCityButtonAndMenu() throws Exception {
        IndexActivity index = openHome();
        AutoSlideGallery banner = listPart(index, 0).findViewById(R.id.adv_asg);
        // The banner sits in header 0 and gets its adapter asynchronously; the saved topics for
        // beijing are taken to match the banner's positions one for one.
        assertTrue(waitFor(() -> banner.getAdapter() != null));
        XML2Topics saved = InfoLoader.loadTopicsList("beijing");
        List<Topics> topics = saved.getTopicsList();
        for (int i = 0; i < topics.size(); i++) {
            Topics t = topics.get(i);
            banner.performItemClick(null, i, i);
            // Each click's intent is taken off the queue at once, so it cannot leak into the next
            // item's check. Types starting with "1" or "2" are checked by prefix, "30", "33" and
            // "31" exactly, and any other type goes unchecked.
            Intent started = shadowOf(index).getNextStartedActivity();
            String type = t.getType();
            if (type.startsWith("1")) {
                assertEquals(TopicsListActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(t.getName(), ((Topics) started.getSerializableExtra("topics")).getName());
            } else if (type.startsWith("2")) {
                assertEquals(TopicsWebActivity.class.getName(), started.getComponent().getClassName());
            } else if (type.equals("30")) {
                assertEquals(MovieTicketActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(1, started.getIntExtra("movie_ticket_index", 0));
            } else if (type.equals("33")) {
                assertEquals(ProductActivity2.class.getName(), started.getComponent().getClassName());
                assertEquals("100003", IxvilorApp.app.simPros.get(0).getPid());
            } else if (type.equals("31")) {
                // Type 31 starts nothing; it reloads the list with the topic's target as category
                // and st=1, and puts the topic's name on the left label.
                assertNull(started);
                List<String> cat = server("cc=beijing&pt=" + t.getTarget() + "&ffst=0&st=1");
                assertTrue(waitFor(() -> titles(index).equals(cat)));
                assertEquals(t.getName(), text(listPart(index, 1), R.id.index_first_left_tv));
            }
        }

        // menu: service dials the hot line; change city opens the picker
        shadowOf(index).clickMenuItem(1);
        // Menu positions: 0 refresh, 1 dial the service line, 2 change city.
        Intent dial = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + IxvilorApp.app.SERVICE_PHONE_NUMBER, dial.getDataString());
        shadowOf(index).clickMenuItem(2);
        assertEquals(SelectCityActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());

        // the city button: the picker, then the list of the chosen city
        index.findViewById(R.id.btn_city).performClick();
        Intent pick = shadowOf(index).getNextStartedActivity();
        assertEquals(SelectCityActivity.class.getName(), pick.getComponent().getClassName());
        Intent result = new Intent().putExtra("city", IxvilorApp.app.xml2City.getCityFromName("上海"));
        // The chosen city is handed back by hand; the button shows it at once, and the Shanghai
        // list is awaited after a pause/resume cycle.
        shadowOf(index).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("上海", text(index.getWindow().getDecorView(), R.id.btn_city));
        controller.pause().resume();
        List<String> shanghai = server("cc=shanghai&pt=all&ffst=0&st=-1");
        assertTrue(waitFor(() -> titles(index).equals(shanghai)));

        // menu refresh reloads the list from the server
        shadowOf(index).clickMenuItem(0);
        // A refresh of the same city must give the same titles.
        assertTrue(waitFor(() -> titles(index).equals(shanghai)));
        close();
    }

    @Test
    public void mapModePinsPopupAndDeal() {
        IndexActivity index = openHome();
        // The map button starts IndexMapActivity titled 全部; simPros is copied before the map
        // screen is built.
        index.findViewById(R.id.index_tomap).performClick();
        Intent i = shadowOf(index).getNextStartedActivity();
        assertEquals(IndexMapActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("全部", i.getStringExtra("titleName"));
        List<SimpleProduct> shown = new ArrayList<>(IxvilorApp.app.simPros);
        IndexMapActivity map = Robolectric.buildActivity(IndexMapActivity.class, i).setup().get();
        MapView mv = map.findViewById(R.id.index_map_view);
        List<MyPoiOverlay> pins = new ArrayList<>();
        for (Overlay o : mv.getOverlays()) {
            if (o instanceof MyPoiOverlay) {
                pins.add((MyPoiOverlay) o);
            }
        }
        long located = shown.stream().filter(p -> !p.getLat().isEmpty()).count();
        assertTrue(located > 0);
        // Each deal with a non-empty latitude has exactly one MyPoiOverlay pin.
        assertEquals(located, pins.size());

        // tap the pin of a single deal: its popup shows the deal; a tap on it opens the deal
        SimpleProduct single = null;
        MyPoiOverlay pin = null;
        // Takes the first pin whose first point's title matches a deal without sub-deals; the
        // single == null guard keeps that first match.
        for (MyPoiOverlay o : pins) {
            for (SimpleProduct p : shown) {
                if (p.getTitle().equals(o.poiItems.get(0).getTitle()) && !p.isHassub() && single == null) {
                    single = p;
                    pin = o;
                }
            }
        }
        // a tap lands on the pin's marker, just above its point
        android.graphics.Point at = mv.getProjection().toPixels(pin.poiItems.get(0).getPoint(), null);
        // The point is turned into pixels, moved 5 px up onto the marker, and turned back into a
        // map point for the tap.
        assertTrue(pin.onTap(mv.getProjection().fromPixels(at.x, at.y - 5), mv));
        View title = null;
        // The popup is a child of the map view; the first child holding tv_shopname is used.
        for (int c = 0; c < mv.getChildCount() && title == null; c++) {
            title = mv.getChildAt(c).findViewById(R.id.tv_shopname);
        }
        assertEquals(single.getTitle(), ((TextView) title).getText().toString());
        View row = title;
        // Climbs from the title to its nearest ancestor with a click listener, the view that takes
        // taps on the popup.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent deal = StartTest.nextStarted(map);
        assertEquals(ProductActivity.class.getName(), deal.getComponent().getClassName());
        // Opening the deal sets curProduct to the tapped deal.
        assertEquals(single.getPid(), IxvilorApp.app.curProduct.getId());
        close();
    }

    @Test
    public void shakeAsksLoggedOutUsersToLogInThenFollowsTheAnswer() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before openHome, so the home screen can find an accelerometer when
        // it starts.
        shadowOf(sm).addSensor(acc);
        IndexActivity index = openHome();
        View shake = index.findViewById(R.id.tv_move_move);
        // Logged out, a tap shows login_remind; confirming it starts LoginActivity with a
        // LoginParam of type 12.
        shake.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(index.getString(R.string.login_remind), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(index).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(12, ((LoginParam) login.getSerializableExtra("loginParam")).getType());

        // shaken with no network: no_network, and the next shake is heard
        ConnectivityManager cm = (ConnectivityManager) index.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo on = cm.getActiveNetworkInfo();
        // A null active network stands for no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        shakeHard(sm, acc);
        assertEquals(index.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(on);
        shakeHard(sm, acc);
        assertTrue(prompt.isShowing());
        // the prompt put away with back: the next shake shows it again
        prompt.cancel();
        // cancel() puts the prompt away the way back does.
        ShadowLooper.idleMainLooper();
        shakeHard(sm, acc);
        assertTrue(prompt.isShowing());
        // The neutral button dismisses the prompt before the account is registered.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        // register leaves the app logged in with a new account, so the next shakes reach the
        // server.
        register("shake@example.com");
        // a real shake (strength 2.5) wins the day's coupon; taps (strength 0) find nothing; after three the chances are gone
        shakeHard(sm, acc);
        // Each shake or tap opens ShakeActivity, whose xmlShake kind is read; once the chances are
        // gone, the tap opens NearSortActivity on channel index 4.
        assertEquals("1", shakeAnswer(index));
        shake.performClick();
        assertEquals("0", shakeAnswer(index));
        shake.performClick();
        assertEquals("0", shakeAnswer(index));
        shake.performClick();
        Intent near = StartTest.nextStarted(index);
        assertEquals(NearSortActivity.class.getName(), near.getComponent().getClassName());
        assertEquals(4, IxvilorApp.app.curChannelIndex);
        close();
    }

    private static void shakeHard(SensorManager sm, Sensor acc) {
        // Sends accelerations of 3, 25 and 9.8 on the three axes, then idles the main looper so
        // the work the listener posted runs.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 3, 25, 9.8f }).build());
        ShadowLooper.idleMainLooper();
    }

    /** The shake screen: a shake with no network is answered and the next is heard; left while asking, its dialog closes. */
    @Test
    public void shakeScreenHearsShakesAfterNoNetworkAndClosesItsDialogWhenLeft() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        register("shake2@example.com");
        ShakeResuteInfo nothing = new ShakeResuteInfo();
        nothing.setSsult("0");
        // ShakeActivity is given an answer of kind "0" in its xmlShake extra.
        ActivityController<ShakeActivity> c = Robolectric.buildActivity(ShakeActivity.class, new Intent().putExtra("xmlShake", nothing)).setup();
        ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo on = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shakeHard(sm, acc);
        assertEquals(c.get().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(on);
        // SLOW keeps the request open, so the asking dialog is still showing when the screen is
        // paused and stopped, and stopping closes it; withAnswers hands back the lambda's null.
        withAnswers(SLOW, () -> {
            shakeHard(sm, acc);
            android.app.Dialog asking = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(asking.isShowing());
            c.pause().stop();
            assertFalse(asking.isShowing());
            return null;
        });
    }

    private static void register(String mail) {
        NetAgent agent = IxvilorApp.app.netAgent;
        // trySessionLogin must succeed before doAccountRegister, whose 0 result is taken as
        // success.
        agent.setFlag(false);
        assertTrue(agent.trySessionLogin());
        UserAccount account = IxvilorApp.app.userInfo.getAccount();
        account.setName(mail);
        account.setMail(mail);
        account.setPassword("secret1");
        assertEquals(0, agent.doAccountRegister(account));
    }

    /** The ShakeActivity the home screen opens, and the answer kind it is given. */
    private static String shakeAnswer(IndexActivity index) {
        // The next started screen must be ShakeActivity; returns the kind from its xmlShake extra.
        Intent i = StartTest.nextStarted(index);
        assertEquals(ShakeActivity.class.getName(), i.getComponent().getClassName());
        return ((ShakeResuteInfo) i.getSerializableExtra("xmlShake")).getSsult();
    }

    @Test
    public void newVersionPromptDownloadsWithANotification() throws Exception {
        IndexActivity index = openHome();
        // the version check runs ten seconds after the home screen opens
        assertTrue(waitFor(() -> {
            // Each poll moves the looper one second forward, so the ten-second delay passes after
            // about ten polls.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        }));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本3.0.0", shadowOf(prompt).getTitle().toString());
        // Confirming starts the download and shows start_down; notification 0 is polled until it
        // has the finished layout and a tap intent with ACTION_VIEW.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(0);
            // the finished notification (set up by the download thread) ends with its tap intent
            return n != null && n.contentView.getLayoutId() == R.layout.update_version_notification_finish && n.contentIntent != null
                    && Intent.ACTION_VIEW.equals(shadowOf(n.contentIntent).getSavedIntent().getAction());
        }));
        assertEquals(index.getString(R.string.start_down), ShadowToast.getTextOfLatestToast());
        Notification done = shadowOf(nm).getNotification(0);
        // The finished notification is not marked as ongoing.
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Its tap intent opens the file as an Android package archive; the file is
        // groupbuy_update.apk in IxvilorVersionRoot, and its bytes match what the server sends for
        // newAppUrl.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(IxvilorApp.app.IxvilorVersionRoot, "groupbuy_update.apk"), apk);
        assertArrayEquals(fetch(IxvilorApp.app.newAppUrl), Files.readAllBytes(apk.toPath()));
        close();
    }

    private static byte[] fetch(String url) throws Exception {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + u.getPath())
                .openConnection(Proxy.NO_PROXY);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void exitDialogClosesTheAppOnConfirm() {
        IndexActivity index = openHome();
        // The back key goes straight to onKeyDown; the neutral button keeps the screen open, while
        // the positive one finishes it.
        index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(index.getString(R.string.isExit), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(index.isFinishing());
        index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(index.isFinishing());
        close();
        // After destroy, the app marks Main as not running and the session as offline.
        assertFalse(IxvilorApp.app.isRanMain);
        assertFalse(IxvilorApp.app.netAgent.isSessionOnline());
    }

    // ---------------- rules ----------------

    @Test
    public void withoutNetworkTheHomeScreenSaysSo() {
        IndexActivity index = openHome();
        // a home screen whose first load fails with nothing stored: back from a screen that left a deal list behind, it resumes
        InfoLoader.deleteXmlCach();
        // With the cache deleted and the server out of reach, a new home screen's first load
        // fails; with simPros emptied, a pause/resume still shows an empty list.
        serverOutOfReach();
        ActivityController<IndexActivity> failed = Robolectric.buildActivity(IndexActivity.class).setup();
        IxvilorApp.app.simPros = new ArrayList<>();
        failed.pause().resume();
        assertTrue(titles(failed.get()).isEmpty());
        serverInReach();

        ConnectivityManager cm = (ConnectivityManager) index.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network stays off to the end of the test; toasts are reset before each action, so
        // each assertion sees the toast that action made.
        shadowOf(cm).setActiveNetworkInfo(null);
        String noNet = index.getString(R.string.no_network);
        ShadowToast.reset();
        index.findViewById(R.id.tv_move_move).performClick();
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        listPart(index, list(index).getAdapter().getCount() - 1).findViewById(R.id.btn_more).performClick();
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(index).clickMenuItem(0);
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((CheckBox) listPart(index, 1).findViewById(R.id.btn_sort)).setChecked(true);
        clickItem((ListView) popup().getContentView().findViewById(R.id.sort_lv), o -> ((SortInfo) o).getInfo().equals("价格最低"));
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());
        close();

        // a home screen opened without network says so at once
        ShadowToast.reset();
        // A home screen set up with no network shows no_network during setup.
        ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class).setup();
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }

    @Test
    public void downloadAgentReportsProgressAndResultInTheImplementersOrder() throws Exception {
        String apkUrl = "http://media.dealsapp.example/download/groupbuy_update.apk";
        byte[] apk = fetch(apkUrl);
        File dir = new File(IxvilorApp.app.IxvilorVersionRoot);
        Object tag = new Object();
        List<int[]> progress = new ArrayList<>();
        // finished holds the result, then the id, as written by doHttpFinished.
        int[] finished = { -1, -1 };
        Object[] finishedObj = new Object[1];
        HttpThreadFileDownAgentListener l = new HttpThreadFileDownAgentListener() {
            public void doHttpProcess(int totalSize, int hasDownSize, int id, Object obj) {
                progress.add(new int[] { totalSize, hasDownSize, id });
            }

            public void doHttpFinished(int result, int id, Object obj) {
                finishedObj[0] = obj;
                finished[1] = id;
                finished[0] = result;
            }

            public void doDeleteAllOriginalFile(File d) {
            }
        };
        // The agent runs as a thread; join() ensures the listener's writes are visible before they
        // are read.
        HttpThreadFileDownAgent a = new HttpThreadFileDownAgent(l, 7, tag, apkUrl, dir.getPath(), "a.apk");
        a.start();
        a.join();
        // Result 0 with id 7 and the same tag object; the last progress report has total and
        // downloaded both equal to the file's length.
        assertEquals(0, finished[0]);
        assertEquals(7, finished[1]);
        assertSame(tag, finishedObj[0]);
        int[] last = progress.get(progress.size() - 1);
        assertArrayEquals(new int[] { apk.length, apk.length, 7 }, last);
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "a.apk").toPath()));

        // an answer other than 200 is a failed download; a directory that cannot be made means no storage
        a = new HttpThreadFileDownAgent(l, 8, tag, "http://media.dealsapp.example/download/none", dir.getPath(), "b.apk");
        // A non-200 answer gives result 1 and leaves no file; a target directory under a.apk,
        // which is a file, cannot be created, giving result 3.
        a.start();
        a.join();
        assertArrayEquals(new int[] { 1, 8 }, finished);
        assertFalse(new File(dir, "b.apk").exists());
        a = new HttpThreadFileDownAgent(l, 9, tag, apkUrl, new File(dir, "a.apk/sub").getPath(), "c.apk");
        a.start();
        a.join();
        assertArrayEquals(new int[] { 3, 9 }, finished);
    }
}
