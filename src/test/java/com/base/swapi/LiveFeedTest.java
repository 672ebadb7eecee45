/*
 * Exercises the Livefeed tab under Robolectric. Each test creates swaps directly through
 * CNetworkManager, signs a reader in, builds MainActivity and polls the list's adapter until it
 * holds the expected titles. Tests cover the first list and opening a swap, paging in tens,
 * pull-to-refresh, switching the area by location, neighbourhood or map, and CreateSwapActivity's
 * checks and post. Each test moves the shared static place one degree south so its swaps stay
 * apart from other tests'. main and list are set by start() and read by the helpers, so start()
 * must run before them.
 */
package com.base.swapi;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.base.swapi.Swapi.CSwapi;
import com.base.swapi.Swapi.CreateSwapActivity;
import com.base.swapi.Swapi.SwapiView;
import com.base.swapi.compass.MapLocation;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.livefeed.LiveFeedAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;

import static com.base.swapi.Neighbours.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Livefeed tab (LiveFeedFragmentNew, LiveFeedAdapter) and CreateSwapActivity. */
@RunWith(RobolectricTestRunner.class)
public class LiveFeedTest {
    /** Each test's own place (swaps within 10 km show). */
    private static double place = -30;
    /**
     * Every user and swap shares this longitude, so near and far are told apart only by latitude
     * offsets.
     */
    static final double LNG = 150;

    private MainActivity main;
    private ListView list;

    @Test
    public void tabListsNearSwapsAndOpensThem() throws Exception {
        // place -= 1 both moves the shared place and passes the new value, e.g. -31 if this test
        // runs first.
        JSONObject author = open(place -= 1, 3);
        shows("Nah 3,Nah 2,Nah 1");
        assertEquals("Berlin", text(main, R.id.livefeed_toolbar_select));
        View row = list.getChildAt(0);
        assertEquals("Nah 3", text(row, R.id.txt_livefeed_wants));
        // Name and date are joined; a swap posted moments ago shows "gerade eben".
        assertEquals(author.getString("nickname") + "gerade eben", text(row, R.id.txt_livefeed_name) + text(row, R.id.txt_livefeed_date));

        // Position 1 is the second row, "Nah 2", and the started intent carries that swap as the
        // "Swap" parcelable.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent swap = shadowOf(main).getNextStartedActivity();
        assertEquals(SwapiView.class.getName(), swap.getComponent().getClassName());
        assertEquals("Nah 2", swap.<CSwapi>getParcelableExtra("Swap").getTitle());
        click(main, R.id.fabButtonSwap);
        assertEquals(CreateSwapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagingLoadsOlderPagesUntilAShortOne() throws Exception {
        double lat = place -= 1;
        for (int i = 1; i <= 3; i++) {
            // Three swaps 0.3° north, about 33 km away, which never appear in the expected lists.
            swap("Fern", register("Fern", lat + 0.3, LNG), lat + 0.3);
        }
        open(lat, 25);
        String all = "Nah 25";
        for (int i = 24; i > 0; i--) {
            all += ",Nah " + i;
        }
        // Pages hold ten. The first shows "Nah 25" to "Nah 16", one scroll extends it to "Nah 6"
        // and another gives all 25. The last page has five, fewer than ten, so a further scroll
        // starts no load.
        shows(all.substring(0, all.indexOf(",Nah 15")));
        assertTrue(scrollToEnd());
        shows(all.substring(0, all.indexOf(",Nah 5")));
        assertTrue(scrollToEnd());
        shows(all);
        assertFalse(scrollToEnd());
    }

    @Test
    public void pullingDownAddsNewerSwapsOnTop() throws Exception {
        double lat = place -= 1;
        open(lat, 2);
        shows("Nah 2,Nah 1");
        JSONObject other = register("Neu", lat, LNG);
        swap("Neu 1", other, lat);
        swap("Neu 2", other, lat);
        // Lies 0.3° away and must not be pulled in.
        swap("Fern", other, lat + 0.3);
        refresh();
        shows("Neu 2,Neu 1,Nah 2,Nah 1");
        // A second pull with nothing new leaves the list as it was, so nothing is added twice.
        refresh();
        shows("Neu 2,Neu 1,Nah 2,Nah 1");
        // a pull that fails ends and keeps the list
        Backend.start().down = true;
        try {
            refresh();
        } finally {
            Backend.start().down = false;
        }
        shows("Neu 2,Neu 1,Nah 2,Nah 1");
    }

    @Test
    public void areaButtonSwitchesPlaces() throws Exception {
        double lat = place -= 1;
        Places.name(lat - 0.5, LNG, "Anderswo");
        Places.name(lat + 0.05, LNG, null);
        swap("Dort", register("Dort", lat - 0.5, LNG), lat - 0.5);
        open(lat, 1);
        shows("Nah 1");

        // Without a last known GPS location, choosing the current location only shows the
        // nolocation toast and the list stays.
        choose(R.id.use_location);
        assertEquals(main.getString(R.string.nolocation), ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat - 0.5);
        fix.setLongitude(LNG);
        // Gives the location manager a last known position at the far place, 0.5° south.
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        choose(R.id.use_location);
        shows("Dort");
        assertEquals("Anderswo", text(main, R.id.livefeed_toolbar_select));
        choose(R.id.use_neighborhood);
        shows("Nah 1");
        assertEquals("Berlin", text(main, R.id.livefeed_toolbar_select));

        choose(R.id.use_manual);
        ShadowActivity.IntentForResult map = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapLocation.class.getName(), map.intent.getComponent().getClassName());
        // Only the low 16 bits are compared because the support library packs a fragment's index
        // above the code the fragment asks for.
        assertEquals(2, map.requestCode & 0xffff);
        shadowOf(main).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("lat", lat - 0.5).putExtra("long", LNG));
        shows("Dort");
        choose(R.id.use_manual);
        // A point 0.05° north, about 5.5 km away, still lists the neighbourhood's swap.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("lat", lat + 0.05).putExtra("long", LNG));
        shows("Nah 1");
        // That point was named null, and the label keeps the previous name "Anderswo" instead of
        // going back to "Berlin".
        assertEquals("Anderswo", text(main, R.id.livefeed_toolbar_select));
        fix.setLatitude(lat + 0.05);
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The same point reached through the GPS path gives the same list and label.
        choose(R.id.use_location);
        shows("Nah 1");
        assertEquals("Anderswo", text(main, R.id.livefeed_toolbar_select));
    }

    @Test
    public void chosenAreaStartsFromItsNewestSwapAndPages() throws Exception {
        double lat = place -= 1;
        open(lat, 12);
        // titles("Nah", 12, 3) is "Nah 12,...,Nah 3", the first ten swaps; one scroll adds the
        // last two.
        shows(titles("Nah", 12, 3));
        assertTrue(scrollToEnd());
        shows(titles("Nah", 12, 1));
        JSONObject there = register("Dort", lat - 0.5, LNG);
        for (int i = 1; i <= 11; i++) {
            swap("Dort " + i, there, lat - 0.5);
        }

        choose(R.id.use_manual);
        Intent map = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returning the map's result with the far point lists the newest ten swaps there, "Dort
        // 11" to "Dort 2", and paging then continues in that area.
        shadowOf(main).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("lat", lat - 0.5).putExtra("long", LNG));
        shows(titles("Dort", 11, 2));
        assertTrue(scrollToEnd());
        shows(titles("Dort", 11, 1));
    }

    @Test
    public void createdSwapIsPostedAndShowsInTheFeed() throws Exception {
        // The backend's user record is taken at index id - 1 so the test can watch its postCount
        // change once the post arrives.
        final JSONObject me = Backend.start().users.get(signIn(registerWithChat("Schreiber", place -= 1, LNG)).getInt("id") - 1);
        Activity create = Robolectric.buildActivity(CreateSwapActivity.class).setup().get();
        TextView title = (TextView) create.findViewById(R.id.create_title);
        TextView body = (TextView) create.findViewById(R.id.create_body);
        int red = create.getResources().getColor(R.color.red);
        assertEquals("Berlin", text(create, R.id.create_location));

        // Saving with an empty title only turns the title hint red.
        click(create, R.id.create_save);
        assertEquals(red, title.getCurrentHintTextColor());
        // 141 copies of 'x', one past the 140-character limit the toast names.
        title.setText(new String(new char[141]).replace('\0', 'x'));
        click(create, R.id.create_save);
        assertEquals("Title maximal 140 Zeichen", ShadowToast.getTextOfLatestToast());
        title.setText("Leiter gesucht");
        click(create, R.id.create_save);
        assertEquals(red, body.getCurrentHintTextColor());
        body.setText("Dachrinne");
        click(create, R.id.create_save);
        // A valid title and body finish the screen and raise the locally stored post count to "1"
        // at once, before the backend has answered.
        assertTrue(create.isFinishing());
        assertEquals("1", Utilities.getLocalUser(create).getPostCount());

        // The post reaches the backend asynchronously, and only after that is a new MainActivity
        // built to show it.
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return me.getInt("postCount") == 1;
            }
        });
        start();
        shows("Leiter gesucht");
    }

    /** A neighbour posts "Nah 1".."Nah n" at lat; a reader there opens the app. */
    private JSONObject open(double lat, int n) throws Exception {
        // The author posts all n swaps before the reader opens the app, so "Nah n" is the newest.
        JSONObject author = register("Nachbar", lat, LNG);
        for (int i = 1; i <= n; i++) {
            swap("Nah " + i, author, lat);
        }
        signIn(registerWithChat("Leser", lat, LNG));
        start();
        return author;
    }

    private void start() {
        // Builds a fresh MainActivity and rebinds main and list, which every list helper below
        // uses.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.listLiveFeed);
    }

    static void swap(String title, JSONObject author, double lat) throws Exception {
        // Posts straight to the backend with body "Text", area name "Berlin" and the shared
        // longitude, bypassing the create screen.
        new CNetworkManager(context()).createSwap(title, "Text", author.getString("id"), "Berlin", String.valueOf(lat), String.valueOf(LNG));
    }

    static View find(Object in, int id) {
        // An Activity is searched from its decor view; anything else must be a View.
        return (in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in).findViewById(id);
    }

    static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    static void click(Object in, int id) {
        find(in, id).performClick();
    }

    private void choose(int option) {
        // Tapping the area label opens a popup, and the option is then clicked inside the newest
        // popup's content.
        click(main, R.id.livefeed_toolbar_select);
        click(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), option);
    }

    /** "name from,...,name to", newest first as the feed lists them. */
    private static String titles(String name, int from, int to) {
        String all = name + " " + from;
        for (int i = from - 1; i >= to; i--) {
            all += "," + name + " " + i;
        }
        return all;
    }

    /** Scrolls to the end (layout tells the scroll listener); answers if a load began. */
    private boolean scrollToEnd() {
        // Selects the last row and runs the list's protected layoutChildren by reflection, since
        // no real layout pass runs here.
        list.setSelection(list.getAdapter().getCount() - 1);
        ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
        // A progress bar that is visible right afterwards means a page load was started.
        return main.findViewById(R.id.livefeed_progressbar).getVisibility() == View.VISIBLE;
    }

    /** Pulls down: the layout spins and calls its listener. */
    private void refresh() throws Exception {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.livefeed_swipe_refresh);
        swipe.setRefreshing(true);
        // Calls the listener held in SwipeRefreshLayout's private field mListener directly, since
        // no swipe gesture is simulated; the test depends on that field name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
    }

    /** Waits until the tab lists these titles. */
    private void shows(final String titles) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                String shown = "";
                for (CSwapi swap : ((LiveFeedAdapter) list.getAdapter()).getSwapis()) {
                    shown += "," + swap.getTitle();
                }
                // Titles are joined with a leading comma and matched exactly, so order and count
                // must both agree. The child count check also waits until rows are laid out, which
                // later getChildAt calls need.
                return shown.equals("," + titles) && list.getChildCount() > 0;
            }
        });
    }

    /** Idles the main looper until the check holds (10 s at most). */
    static void until(Callable<Boolean> check) throws Exception {
        // Each round sleeps 20 ms of real time for background threads and advances the looper 20
        // ms, for at most 10 s of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!check.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A last pause and idle let late results land; the final assertion fails the test if the
        // check never held.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.call());
    }
}
