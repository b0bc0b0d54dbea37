/*
 * Checks SelectCityActivity as it is reached from the home screen. openFromHome saves Beijing as
 * the city, runs Main until it starts IndexActivity, clicks the city button and builds the picker
 * from the intent started for result. The tests read the picker's rows as strings, drive its
 * letter bar with touch events, type into its search field, tap rows, and read the chosen City
 * from the result intent. The "location.city" system property sets which city the location fix
 * reports, and resetLocation clears it after each test.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.widget.MyLetterListView;

/** Issue 4: change city in SelectCityActivity, opened from the home screen's city button. */
public class CityTest extends ServerTest {

    /**
     * Kept so a test can later pause, stop and destroy the same picker.
     */
    private ActivityController<SelectCityActivity> page;

    @After
    public void resetLocation() {
        System.clearProperty("location.city");
    }

    /** Start screen → home screen; its city button → doSelectCity → onCitySelected → SelectCityActivity for result. */
    private SelectCityActivity openFromHome() {
        City beijing = new City();
        beijing.setCode("beijing");
        beijing.setName("北京");
        IxvilorApp.app.userInfo.setCity(beijing);
        // the start screen loads the city list, then opens the home screen
        final ShadowActivity start = shadowOf(Robolectric.buildActivity(Main.class).setup().get());
        final Intent[] started = new Intent[1];
        // Main starts the home screen once the city list is loaded; the intent is captured through
        // a one-element array.
        assertTrue(waitFor(() -> (started[0] = start.getNextStartedActivity()) != null));
        assertEquals(IndexActivity.class.getName(), started[0].getComponent().getClassName());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, started[0]).setup().get();
        final ShadowActivity home = shadowOf(index);
        index.findViewById(R.id.btn_city).performClick();
        final Intent[] found = new Intent[1];
        // The whole queue of for-result intents is drained and only the SelectCityActivity one is
        // kept, which must use request code 0.
        assertTrue(waitFor(() -> {
            ShadowActivity.IntentForResult r;
            while ((r = home.getNextStartedActivityForResult()) != null) {
                if (r.intent.getComponent() != null
                        && r.intent.getComponent().getClassName().equals(SelectCityActivity.class.getName())) {
                    assertEquals(0, r.requestCode);
                    found[0] = r.intent;
                }
            }
            return found[0] != null;
        }));
        // visible() attaches the window so that views are laid out; the letter bar needs a real
        // height for the touch arithmetic below.
        page = Robolectric.buildActivity(SelectCityActivity.class, found[0]).setup().visible();
        ShadowLooper.idleMainLooper();
        return page.get();
    }

    /**
     * Adapter items are plain strings, the header rows included.
     */
    private static String row(ListView list, int i) {
        return (String) list.getAdapter().getItem(i);
    }

    @Test
    public void listLetterBarSearchAndPick() {
        SelectCityActivity a = openFromHome();
        ListView list = a.findViewById(R.id.city_listview);
        // GPS row (the location stand-in reports 北京), hot cities, then all cities sorted by code
        assertEquals(a.getString(R.string.gps_city), row(list, 0));
        // Rows: 0 the GPS header, 1 the GPS city, 2 the recent header, hot cities up to 6, 7 the
        // all-cities header, then cities 8 to 29, 22 in all.
        assertEquals("北京", row(list, 1));
        assertEquals(a.getString(R.string.recent_city), row(list, 2));
        assertEquals("上海", row(list, 4));
        assertEquals("深圳", row(list, 6));
        assertEquals(a.getString(R.string.all_city), row(list, 7));
        assertEquals("北京", row(list, 8));
        assertEquals("长沙", row(list, 9));
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("郑州", row(list, 29));

        // touching "S" on the letter bar moves the list to the first city whose code starts with s
        MyLetterListView bar = a.findViewById(R.id.MyLetterListView01);
        assertTrue(bar.getHeight() > 0);
        // 19.5 / 27 is the middle of slot 19, counting from 0, of 27 equal slots, which the bar
        // maps to S; the list then shows row 20, the first city with an s code, at its top.
        float y = bar.getHeight() * (19.5f / 27);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("上海", row(list, list.getFirstVisiblePosition()));
        assertEquals(20, list.getFirstVisiblePosition());

        // a header row is no city: tapping it does nothing
        list.setSelection(0);
        // Row 2 is the recent-cities header.
        ShadowLooper.idleMainLooper();
        shadowOf(list).performItemClick(2);
        assertFalse(a.isFinishing());

        // typing filters by name or pinyin start; spaces alone give the whole list back
        EditText edit = a.findViewById(R.id.select_city_edit);
        // Filtering leaves out the header rows: "sh" gives 3 rows starting with 上海 and 沈阳, and
        // "shen" gives 2, of which row 1 is 深圳.
        edit.setText("sh");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("上海", row(list, 0));
        assertEquals("沈阳", row(list, 1));
        edit.setText("州");
        assertEquals(4, list.getAdapter().getCount());
        edit.setText("  ");
        assertEquals(30, list.getAdapter().getCount());
        edit.setText("shen");
        assertEquals(2, list.getAdapter().getCount());
        ShadowLooper.idleMainLooper();

        // tapping a city returns it
        shadowOf(list).performItemClick(1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        City picked = (City) shadowOf(a).getResultIntent().getSerializableExtra("city");
        assertEquals("深圳", picked.getName());
        assertEquals("shenzhen", picked.getCode());

        // the page gone, a later fix of the app's location client no longer reaches it
        page.pause().stop().destroy();
        // After destroy, a new fix that reports 杭州 leaves the stored GPS city name at 北京.
        System.setProperty("location.city", "杭州");
        IxvilorApp.app.mLocationClient.start();
        ShadowLooper.idleMainLooper();
        assertEquals("北京", IxvilorApp.app.userInfo.getGSPCityName());
    }

    @Test
    public void gpsCityWithoutDealsGivesWholeCountry() {
        // A GPS city with a trailing 市 is listed without it; because that city has no deals,
        // tapping it shows no_group and returns the whole-country city with code "all".
        System.setProperty("location.city", "拉萨市");
        SelectCityActivity a = openFromHome();
        ListView list = a.findViewById(R.id.city_listview);
        assertEquals("拉萨", row(list, 1));
        shadowOf(list).performItemClick(1);
        assertEquals(a.getString(R.string.no_group), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        City picked = (City) shadowOf(a).getResultIntent().getSerializableExtra("city");
        assertEquals("all", picked.getCode());
        assertEquals(a.getString(R.string.str_whole_country), picked.getName());
    }
}
