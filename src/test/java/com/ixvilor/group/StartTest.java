/*
 * Covers app start. Main chooses its next screen from the saved city and from reminder extras, and
 * the tests follow the intents it starts into SelectCityActivity and IndexActivity. nextStarted
 * and startedInOrder poll the shadow's queue of started activities through waitFor. The home test
 * compares the titles the list adapter shows with those the server returns for the same query.
 * serverTitles reads those directly, without the proxy, and the home screen is then drawn to a PNG
 * file.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.widget.PinnedHeaderListView;

/** Issue 9 (a): the start. The first test is the README's start command: Main, then the home screen of the saved city. */
public class StartTest extends ServerTest {

    /**
     * Native graphics mode lets writePng draw real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startWithSavedCityShowsHomeList() throws Exception {
        City city = new City();
        city.setCode("beijing");
        city.setName("北京");
        IxvilorApp.app.userInfo.setCity(city);
        // Saving the city lets Main find it and go straight to the home screen.
        IxvilorApp.app.saveUserCity();

        Activity main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = nextStarted(main);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(IxvilorApp.app.isRanMain);

        ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class, next).setup();
        IndexActivity index = c.get();
        ListView list = index.findViewById(R.id.index_listview_content);
        // Waits until the list is visible with more than 3 adapter entries.
        assertTrue("home list loaded", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3
                && list.getVisibility() == View.VISIBLE));

        List<String> titles = printHome(index);
        // Same query as the home list's first page for beijing: all categories, ffst 0, st -1;
        // serverTitles adds mnt=15.
        assertEquals(serverTitles("cc=beijing&pt=all&ffst=0&st=-1"), titles);
        writePng(index, new File("target/home.png"));
        // Runs the lifecycle to its end so the home screen stops before the next test.
        c.pause().stop().destroy();
    }

    @Test
    public void firstRunPicksTheCityFirstAndSavesIt() {
        // No city yet, so Main must start the city picker and set loadCityFlag.
        assertNull(IxvilorApp.app.userInfo.getCity());
        ActivityController<Main> mc = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup();
        Main main = mc.get();
        Intent pick = nextStarted(main);
        assertEquals(SelectCityActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(IxvilorApp.app.loadCityFlag);

        SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class, pick).setup().get();
        ListView cities = select.findViewById(R.id.city_listview);
        int pos = -1;
        // Searches from the end for the row whose item is "上海"; the loop stops once found, and pos
        // stays -1 if nothing matches.
        for (int i = cities.getCount() - 1; i >= 0 && pos < 0; i--) {
            if ("上海".equals(cities.getAdapter().getItem(i))) {
                pos = i;
            }
        }
        // Builds a row view to pass to performItemClick.
        View row = cities.getAdapter().getView(pos, null, cities);
        cities.performItemClick(row, pos, pos);
        assertTrue(select.isFinishing());
        // The picker's result is returned to Main as the answer to its pick intent; Main then
        // starts home and saves the city code.
        shadowOf(main).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        Intent next = nextStarted(main);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("shanghai", IxvilorApp.app.getCityCode());
        // The code reaches the "ixvilor" preferences under city_code only after a while, hence the
        // wait.
        assertTrue(waitFor(() -> "shanghai".equals(IxvilorApp.app.getSharedPreferences("ixvilor", 0).getString("city_code", ""))));
        assertTrue(main.isFinishing());
    }

    @Test
    public void reminderExtrasAreRoutedAfterTheHomeScreen() {
        City city = new City();
        city.setCode("beijing");
        city.setName("北京");
        IxvilorApp.app.userInfo.setCity(city);

        // a deal reminder: home first, then the deal page
        com.ixvilor.group.mine.domain.Product pro = new com.ixvilor.group.mine.domain.Product();
        Intent i = new Intent(IxvilorApp.app, Main.class);
        i.putExtra("product", pro);
        i.putExtra("isProFromService", true);
        List<Intent> started = startedInOrder(Robolectric.buildActivity(Main.class, i).setup().get());
        assertEquals(IndexActivity.class.getName(), started.get(0).getComponent().getClassName());
        Intent deal = started.get(1);
        assertEquals(ProductActivity.class.getName(), deal.getComponent().getClassName());
        assertTrue(deal.getBooleanExtra("isProFromService", false));
        // The app keeps the very Product instance from the extras as curProduct.
        assertSame(pro, IxvilorApp.app.curProduct);

        // topic reminders by type: 1x list, 2x web page, 30 with target 1 movie tickets, others home only
        String[][] kinds = { { "11", "", TopicsListActivity.class.getName() }, { "21", "", TopicsWebActivity.class.getName() },
                { "30", "1", MovieTicketActivity.class.getName() }, { "31", "5", null } };
        for (String[] k : kinds) {
            com.ixvilor.group.mine.domain.Topics t = new com.ixvilor.group.mine.domain.Topics();
            t.setType(k[0]);
            t.setTarget(k[1]);
            i = new Intent(IxvilorApp.app, Main.class);
            i.putExtra("topics", t);
            i.putExtra("isTopFromService", true);
            started = startedInOrder(Robolectric.buildActivity(Main.class, i).setup().get());
            assertEquals(IndexActivity.class.getName(), started.get(0).getComponent().getClassName());
            if (k[2] == null) {
                assertEquals(1, started.size());
            } else {
                assertEquals(k[2], started.get(1).getComponent().getClassName());
                assertEquals(t, started.get(1).getSerializableExtra("topics"));
                assertTrue(started.get(1).getBooleanExtra("isTopFromService", false));
            }
        }

        // a new-version reminder: only the home screen, told so
        i = new Intent(IxvilorApp.app, Main.class);
        // An update reminder starts only the home screen and passes the flag on to it.
        i.putExtra("isUpdateFromService", true);
        started = startedInOrder(Robolectric.buildActivity(Main.class, i).setup().get());
        assertEquals(1, started.size());
        assertTrue(started.get(0).getBooleanExtra("isUpdateFromService", false));
    }

    /** Waits until the activity has started another one and finished; returns what it started, first first. */
    static List<Intent> startedInOrder(Activity activity) {
        // Waits for finish first so that every start has been recorded. The shadow returns the
        // latest start first, so each intent goes to the front, which restores start order.
        assertTrue(waitFor(activity::isFinishing));
        List<Intent> l = new ArrayList<>();
        for (Intent n; (n = shadowOf(activity).getNextStartedActivity()) != null;) {
            l.add(0, n);
        }
        return l;
    }

    /** Idles the main looper until the activity starts another one; returns its intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it pulled from the queue.
        assertTrue("an activity started", waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    /** Prints the city button and each deal row (title, price) as the list's adapter shows them; returns the titles. */
    static List<String> printHome(IndexActivity index) {
        ListView list = index.findViewById(R.id.index_listview_content);
        TextView cityButton = index.findViewById(R.id.btn_city);
        System.out.println("城市: " + cityButton.getText());
        // the list's own adapter: position 0 is the category/sort row, the deals follow
        ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> titles = new ArrayList<>();
        // Starts at 1 to skip the category/sort row; each row view is built fresh with no view to
        // reuse.
        for (int i = 1; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.product_list_item_multipagetitle)).getText().toString();
            String price = ((TextView) row.findViewById(R.id.product_list_item_price_off)).getText().toString();
            System.out.println("  " + title + "  " + price);
            titles.add(title);
        }
        return titles;
    }

    /** The deal titles of one page of the server's home list for the query (cc, pt, ffst, st). */
    static List<String> serverTitles(String query) throws Exception {
        // Asks the server directly: NO_PROXY bypasses the proxy properties set for the app, and
        // mnt=15 asks for one page.
        URL url = new URL("http://127.0.0.1:" + server.port() + "/mps/cate?" + query + "&mnt=15");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
        String xml;
        try (InputStream in = conn.getInputStream()) {
            xml = new String(in.readAllBytes(), "UTF-8");
        }
        List<String> titles = new ArrayList<>();
        // Captures each title's text with or without a CDATA wrapper; the lazy group stops at the
        // first closing tag, so several titles on one line stay apart.
        Matcher m = Pattern.compile("<title>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</title>").matcher(xml);
        while (m.find()) {
            titles.add(m.group(1));
        }
        return titles;
    }

    /**
     * Lays out the window's decor view at exactly 480x800, draws it into a bitmap, and writes it
     * as PNG after creating the parent folder.
     */
    static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = 480, h = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + file.getAbsolutePath());
    }
}
