/*
 * Drives the topic screens (a paged deal list with load-more, refresh and a map pager, a web
 * topic), the movie-ticket screens and empty or offline cases under Robolectric, asserting on
 * views, started intents and fields of IxvilorApp.app. Every test starts with the city set to
 * Beijing by city(), and topics are looked up in the Beijing topic list fetched through
 * InfoLoader. Activities are launched with the same intent extras the app passes. Loads finish
 * asynchronously, so the helpers count Product rows or schedule time cells and the tests wait
 * until those counts reach the expected values.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.MovieInfo;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.Topics;
import com.ixvilor.group.mine.utils.InfoLoader;

/** Issue 11: a topic's deal list and its map, a web topic, movie tickets. */
public class TopicsMovieTest extends ServerTest {

    /**
     * Runs before each test; missingDataAndOffline also calls it directly to switch back to
     * Beijing after testing the city "nowhere", so its later topic steps still find t101.
     */
    @Before
    public void city() {
        City city = new City();
        city.setCode("beijing");
        city.setName("北京");
        IxvilorApp.app.userInfo.setCity(city);
    }

    /**
     * Fetches the Beijing topic list again on every call, then picks the topic by id; a missing
     * topic fails the test with the id as the message.
     */
    private static Topics topic(String id) {
        Topics t = InfoLoader.downTopicsList("beijing").getTopicsById(id);
        assertNotNull(id, t);
        return t;
    }

    /**
     * The id must name a TextView; any other view type throws ClassCastException, and an id the
     * layout lacks gives a NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only items that are Product instances count, so other adapter items are ignored. A list with
     * no adapter yet counts 0 instead of throwing, so the wait conditions can poll it before the
     * first page arrives.
     */
    private static int products(ListView list) {
        ListAdapter a = list.getAdapter();
        int n = 0;
        for (int i = 0; a != null && i < a.getCount(); i++) {
            n += a.getItem(i) instanceof Product ? 1 : 0;
        }
        return n;
    }

    /**
     * The topic travels in the "topics" extra; setup() takes the activity through create, start
     * and resume so its views exist before the test reads them.
     */
    private static TopicsListActivity topicList(Topics t) {
        Intent intent = new Intent(IxvilorApp.app, TopicsListActivity.class).putExtra("topics", t);
        return Robolectric.buildActivity(TopicsListActivity.class, intent).setup().get();
    }

    @Test
    public void topicListMoreRefreshMapAndDeal() {
        TopicsListActivity a = topicList(topic("t101")); // five deals, three a page, with map
        assertEquals("冬日火锅季", text(a, R.id.topics_title));
        assertTrue(waitFor(() -> a.findViewById(R.id.product_list_normal_list) != null
                && products(a.findViewById(R.id.product_list_normal_list)) == 3));
        ListView list = a.findViewById(R.id.product_list_normal_list);
        View more = a.findViewById(R.id.topics_loadMoreImageView);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Load-more appends the second page, so 3 + 2 = 5 products, and the button is then hidden
        // because no page is left.
        more.performClick();
        assertTrue(waitTicking(() -> products(list) == 5));
        assertEquals(View.GONE, more.getVisibility());

        // Refresh reloads from the first page, dropping the appended products back to 3.
        a.findViewById(R.id.topics_refresh).performClick();
        assertTrue(waitTicking(() -> products(list) == 3));

        a.findViewById(R.id.topics_tomap).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mapFrameLayout).getVisibility());
        // The pager index reads position/total over the loaded products, so three products give
        // "1/3".
        assertEquals("1/3", text(a, R.id.productContentIndex));
        a.findViewById(R.id.nextImageView).performClick();
        // After one step the pager shows adapter item 1, so the map and the list share the same
        // product order.
        Product second = (Product) list.getAdapter().getItem(1);
        assertEquals("2/3", text(a, R.id.productContentIndex));
        assertEquals(second.getMultipagetitle(), text(a, R.id.productTitle));
        // Opening the shown product starts ProductActivity with the topic's name and leaves that
        // same Product object in curProduct.
        a.findViewById(R.id.productTitleLayout).performClick();
        Intent deal = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("冬日火锅季", deal.getStringExtra("topics_name"));
        assertSame(second, IxvilorApp.app.curProduct);

        a.findViewById(R.id.topics_tolist).performClick();
        // Row 0 opens ProductListActivity2 when its product has sub-products (hasSub) and
        // ProductActivity otherwise.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Product first = (Product) list.getAdapter().getItem(0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals((first.hasSub() ? ProductListActivity2.class : ProductActivity.class).getName(),
                open.getComponent().getClassName());
        assertEquals(7, IxvilorApp.app.curChannelIndex);
    }

    @Test
    public void mapStepsPastLastPinIntoNextPage() {
        TopicsListActivity a = topicList(topic("t101"));
        assertTrue(waitFor(() -> a.findViewById(R.id.product_list_normal_list) != null
                && products(a.findViewById(R.id.product_list_normal_list)) == 3));
        a.findViewById(R.id.topics_tomap).performClick();
        View next = a.findViewById(R.id.nextImageView);
        next.performClick();
        next.performClick();
        assertEquals("3/3", text(a, R.id.productContentIndex));
        next.performClick(); // past the last pin: the next page is fetched
        assertTrue(waitTicking(() -> products(a.findViewById(R.id.product_list_normal_list)) == 5));
        // The tap past pin 3 only triggered the fetch; once five products are loaded, the next tap
        // moves on to pin 4, the first product of page two.
        next.performClick();
        assertEquals("4/5", text(a, R.id.productContentIndex));
    }

    @Test
    public void emptyTopicShowsNoData() {
        TopicsListActivity a = topicList(topic("t104")); // its one deal has ended
        assertTrue(waitFor(() -> a.findViewById(R.id.noDataListBack) != null
                && a.findViewById(R.id.noDataListBack).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, a.findViewById(R.id.topics_tomap).getVisibility()); // type 10: no map
    }

    @Test
    public void webTopicLoadsItsPageAndGoesHomeFromReminder() {
        Topics t = topic("t102");
        Intent intent = new Intent(IxvilorApp.app, TopicsWebActivity.class).putExtra("topics", t)
                .putExtra("isTopFromService", true);
        TopicsWebActivity a = Robolectric.buildActivity(TopicsWebActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.topics_web_view);
        // The shadow only records which URL the WebView was asked to load, so the page content is
        // checked by downloading the same URL directly.
        assertEquals(t.getUrl(), shadowOf(web).getLastLoadedUrl());
        String page = IxvilorApp.downUrl(t.getUrl(), 1, true);
        assertTrue(page, page.contains("周末去哪儿玩"));
        a.findViewById(R.id.topics_web_back).performClick();
        assertEquals(IndexActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Re-finds the list each time, and counts rows without the header views so that the film list,
     * a film's cinemas and a cinema's films can all be checked the same way.
     */
    private static ListView movieList(MovieTicketActivity a, int rows) {
        ListView list = a.findViewById(R.id.movie_list);
        assertTrue(waitFor(() -> list.getAdapter() != null && a.findViewById(R.id.movie_loading).getVisibility() == View.GONE
                && list.getAdapter().getCount() - list.getHeaderViewsCount() == rows));
        return list;
    }

    /** The time cells of a cinema row's schedule. */
    private static int timeCells(View row) {
        // Walks schedule → day block → line → cell and subtracts one type cell per block. For
        // example, a "2d" block holding 10:30, 13:20, 16:10 and a "3d" block holding 19:00, 21:40
        // give (4 − 1) + (3 − 1) = 5.
        ViewGroup schedule = row.findViewById(R.id.cinema_item_schedule);
        int n = 0;
        for (int i = 0; i < schedule.getChildCount(); i++) {
            ViewGroup blocks = schedule.getChildAt(i).findViewById(R.id.schedule_item_layout);
            for (int j = 0; j < blocks.getChildCount(); j++) {
                ViewGroup lines = blocks.getChildAt(j).findViewById(R.id.schedule_item_lines);
                for (int k = 0; k < lines.getChildCount(); k++) {
                    n += ((ViewGroup) lines.getChildAt(k)).getChildCount();
                }
                n--; // the type cell
            }
        }
        return n;
    }

    @Test
    public void moviesCinemasShowtimesAndCinemaDeals() {
        // The index starts at 1 to match the extra; the last step checks that the cinema tab
        // changes it to 2.
        IxvilorApp.app.curMovieTicketIndex = 1;
        Intent intent = new Intent(IxvilorApp.app, MovieTicketActivity.class).putExtra("movie_ticket_index", 1);
        MovieTicketActivity a = Robolectric.buildActivity(MovieTicketActivity.class, intent).setup().get();
        ListView list = movieList(a, 3);
        MovieInfo film = (MovieInfo) list.getAdapter().getItem(0);
        assertEquals("星际归途", film.getName());
        assertEquals("科幻", film.getType());

        // Row 0 is the film read above; it opens that film's cinemas for today.
        list.performItemClick(null, 0, 0); // its cinemas with today's showtimes
        movieList(a, 2);
        assertEquals("星际归途", text(a, R.id.movie_title));
        // Builds the first cinema row from the adapter at the first position after the headers and
        // inspects its schedule.
        View c1 = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("星光影城（朝阳店）", ((TextView) c1.findViewById(R.id.cinema_item_name)).getText().toString());
        assertEquals(5, timeCells(c1)); // 2d 10:30,13:20,16:10 and 3d 19:00,21:40
        // Choosing tomorrow rebuilds the rows, so the same cinema now shows 2 cells instead of 5.
        a.findViewById(R.id.movie_day_1).performClick(); // tomorrow: iMax 14:00,20:30
        assertEquals(2, timeCells(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)));

        // Clicking the cinema row (the first position after the headers) loads the cinema's page;
        // waiting for its name in the title confirms the switch before the film rows are counted.
        list.performItemClick(null, list.getHeaderViewsCount(), 0); // the cinema's details
        assertTrue(waitFor(() -> "星光影城（朝阳店）".equals(text(a, R.id.movie_title))));
        movieList(a, 3);
        assertEquals("星光影城（朝阳店）", text(a, R.id.cinema_name)); // the deals' names inside <promotion> are skipped
        assertEquals("北京朝阳区光华路8号", text(a, R.id.cinema_address));
        assertEquals("科幻", ((MovieInfo) list.getAdapter().getItem(list.getHeaderViewsCount())).getType());
        LinearLayout deals = a.findViewById(R.id.cinema_deals);
        assertEquals(3, deals.getChildCount()); // heading and two deals
        // Child 0 is the heading, so child 1 is the first deal; it must open ProductActivity for
        // product 100006.
        deals.getChildAt(1).performClick();
        assertEquals(ProductActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100006", IxvilorApp.app.curProduct.getId());

        a.findViewById(R.id.movie_back).performClick(); // back to the film's cinemas
        movieList(a, 2);
        // The cinema tab again lists two cinemas and records tab index 2 in the app.
        a.findViewById(R.id.movie_tab_cinema).performClick();
        movieList(a, 2);
        assertEquals(2, IxvilorApp.app.curMovieTicketIndex);
    }

    @Test
    public void missingDataAndOffline() throws Exception {
        // a city without cinemas: the film list comes back empty
        City none = new City();
        none.setCode("nowhere");
        IxvilorApp.app.userInfo.setCity(none);
        MovieTicketActivity m = Robolectric.buildActivity(MovieTicketActivity.class,
                new Intent(IxvilorApp.app, MovieTicketActivity.class).putExtra("movie_ticket_index", 1)).setup().get();
        assertTrue(waitFor(() -> m.findViewById(R.id.movie_loading).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, m.findViewById(R.id.movie_empty).getVisibility());
        // Switches the city back so the topic lookups below run against Beijing.
        city();

        // a topic list cut off halfway is no list
        assertNull(withAnswers(CUT, () -> InfoLoader.downTopicsList("beijing")));

        // a topic whose list is gone: nothing to show; refreshing it offline says so
        Topics t = topic("t101");
        // Pointing the URL at t999 leaves the topic with no list behind it, while its other fields
        // stay valid.
        t.setUrl(t.getUrl().replace("t101", "t999"));
        TopicsListActivity a = topicList(t);
        assertTrue(waitTicking(() -> a.findViewById(R.id.topics_refresh) != null));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) IxvilorApp.app
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app detects that it is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.topics_refresh).performClick();
        assertTrue(waitTicking(() -> a.getString(R.string.no_net).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));

        m.findViewById(R.id.movie_tab_cinema).performClick(); // offline: no request
        assertEquals(View.GONE, m.findViewById(R.id.movie_loading).getVisibility());
        // The movie screen reports being offline with the no_network string, while the topic
        // screen above uses no_net.
        assertEquals(m.getString(R.string.no_network), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
