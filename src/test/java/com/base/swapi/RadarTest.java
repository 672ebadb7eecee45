/*
 * Tests the Radar tab of MainActivity and the NeighborGallery grid with users registered around a
 * longitude no other test uses. neighbours() signs in a user and registers three neighbours at
 * known distances. openRadar() opens the tab and waits for the fetch. dot() and touch() find and
 * touch a neighbour's RadarItemView on the compass. settle() and fetched() keep pace with the
 * app's AsyncTasks by queuing an empty task on the serial executor and waiting for it. Tests also
 * hold that executor back or destroy the activity mid-fetch to cover races.
 */
package com.base.swapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.swapi.compass.RadarItemView;
import com.base.swapi.connection.CUser;
import com.base.swapi.neighborgallery.NeighborGallery;
import com.base.swapi.profil.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Radar tab in MainActivity (xxhdpi: a 900 px compass) and the neighbour grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class RadarTest {
    /** No other test's users live near this longitude; each test has its own latitude. */
    private static final double LNG = -45.678, KM = 1 / 111.195;
    /**
     * Set by openRadar and neighbours; each test calls these before dot or touch reads them.
     */
    private MainActivity main;
    private ViewGroup compass;
    private JSONObject north, east, far;

    /** Signs in a user at (lat, LNG) with neighbours 0.5 km north, 2 km east and 8 km north of it. */
    private void neighbours(double lat) throws Exception {
        Neighbours.signIn(Neighbours.register("radar", lat, LNG));
        north = Neighbours.register("north", lat + 0.5 * KM, LNG);
        // A degree of longitude shrinks with the cosine of the latitude, so dividing by it keeps
        // east 2 km away: at 12.3° cos is about 0.977, giving about 0.0184° instead of 0.0180°.
        east = Neighbours.register("east", lat, LNG + 2 * KM / Math.cos(Math.toRadians(lat)));
        // far lies 8 km away, outside the 5 km radius the radar starts with, so the compass at
        // first shows only north and east.
        far = Neighbours.register("far", lat + 8 * KM, LNG);
    }

    private void openRadar() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Waits for the neighbour fetch the tab started and delivers its result to the compass.
        settle();
        compass = (ViewGroup) main.findViewById(R.id.imageViewCompass);
        // A positive width shows the compass has been laid out, which every dot position depends
        // on.
        assertTrue(compass.getWidth() > 0);
    }

    /** Waits for the AsyncTasks queued so far, then delivers their results. */
    static void settle() throws Exception {
        fetched();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the background tasks started so far have ended. */
    private static void fetched() throws Exception {
        // The serial executor runs tasks one at a time in queue order, so this empty task ends
        // only after every task queued before it.
        FutureTask<Void> done = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // Fails with a timeout rather than hanging if earlier tasks do not finish within 20 s.
        done.get(20, TimeUnit.SECONDS);
    }

    private RadarItemView dot(JSONObject user) throws Exception {
        for (int i = 0; i < compass.getChildCount(); i++) {
            RadarItemView dot = (RadarItemView) compass.getChildAt(i);
            // Matches dots by user id; a user with no dot, for example one outside the radius,
            // gives null.
            if (dot.user.getId() == user.getInt("id")) {
                return dot;
            }
        }
        return null;
    }

    /** Touches the user's dot; answers the one row then listed below. */
    private String touch(JSONObject user) throws Exception {
        RadarItemView dot = dot(user);
        // A touch down at the dot's position in compass coordinates selects that dot.
        compass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dot.getX(), dot.getY(), 0));
        ViewGroup list = (ViewGroup) main.findViewById(R.id.userContainer);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getChildCount());
        return text(list, R.id.radar_name) + " " + text(list, R.id.radar_distance);
    }

    private static ShadowLocationManager location() {
        return shadowOf((LocationManager) Neighbours.context().getSystemService(Context.LOCATION_SERVICE));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void touchedDotListsItsNeighbourAndOpensTheProfile() throws Exception {
        neighbours(12.3);
        openRadar();
        assertEquals(2, compass.getChildCount());
        // A distance of 1 km or more shows in kilometres with one decimal ("2.0KM"); a shorter one
        // shows in whole metres ("500 m").
        assertEquals(east.getString("nickname") + " 2.0KM", touch(east));
        assertEquals(north.getString("nickname") + " 500 m", touch(north));
        ViewGroup list = (ViewGroup) main.findViewById(R.id.userContainer);
        // Clicking the listed row must open that neighbour's profile with its CUser.
        list.getChildAt(0).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(north.getInt("id"), ((CUser) profile.getParcelableExtra("user")).getId());

        // a touch below the list, as the window hands it on, hides it
        View radar = main.findViewById(R.id.radar_container);
        int[] at = new int[2];
        radar.getLocationOnScreen(at);
        // The touch enters through the decor view, one pixel in from the radar container's
        // bottom-left corner in screen coordinates, so it takes the window's normal dispatch path.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + radar.getHeight() - 1, 0));
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void gridShowsTheNeighboursFetchedAroundTheDevicesFix() throws Exception {
        neighbours(12.5);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is 7 km north of the user: far is then 1 km away, north 6.5 km and east about
        // 7.3 km, since √(7² + 2²) ≈ 7.28.
        fix.setLatitude(12.5 + 7 * KM);
        fix.setLongitude(LNG);
        location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        openRadar();
        // only "far" lives within 5 km of the fix (1 km north of it)
        assertEquals(1, compass.getChildCount());
        // Distances fetched around the fix come in kilometres with one decimal.
        assertEquals("1.0", dot(far).user.getDistance());

        main.findViewById(R.id.showNeighborGrid).performClick();
        NeighborGallery gallery = Robolectric.buildActivity(NeighborGallery.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.neighbor_grid);
        assertEquals(1, grid.getChildCount());
        assertEquals(far.getString("nickname"), text(grid.getChildAt(0), R.id.neighbor_name));
        // Clicking the grid's only cell must open far's profile.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent profile = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(far.getInt("id"), ((CUser) profile.getParcelableExtra("user")).getId());
    }

    @Test
    public void dotsFollowBearingAndTheSeekBarsRadius() throws Exception {
        neighbours(12.7);
        openRadar();
        // ring is half the compass width, the pixel distance that stands for the whole radius.
        float ring = compass.getWidth() / 2, centreY = compass.getHeight() / 2;
        // at 5 km: bearing 0 (north) lands right of the centre, -90 (east) above it
        assertEquals(ring + ring * 0.5f / 5, dot(north).getX(), 1);
        assertEquals(centreY, dot(north).getY(), 1);
        assertEquals(ring, dot(east).getX(), 1);
        assertEquals(centreY - ring * 2 / 5, dot(east).getY(), 1);

        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekBar);
        // Progress 1000 sets a 1 km radius: east at 2 km drops off, and north's 0.5 km now lands
        // half the ring out.
        seekBar.setProgress(1000);
        assertEquals("Radius: 1.0 KM", text(compass.getRootView(), R.id.radius));
        assertEquals(1, compass.getChildCount());
        assertEquals(ring + ring * 0.5f, dot(north).getX(), 1);
        seekBar.setProgress(750);
        assertEquals("Radius: 750 m", text(compass.getRootView(), R.id.radius));
        // At 750 m, north's 0.5 km lands two thirds of the ring out.
        assertEquals(ring + ring * 0.5f / 0.75f, dot(north).getX(), 1);
    }

    @Test
    public void seekBarMovedBeforeTheFirstFetchEnds() throws Exception {
        neighbours(12.9);
        // holds the radar's fetch back until the seek bar has moved
        final CountDownLatch fetching = new CountDownLatch(1);
        // This task blocks the serial executor, so the radar's fetch queued behind it cannot run
        // until the seek bar has moved; the 10 s await keeps it from blocking forever.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetching.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(1000);
        // Releasing the latch lets the fetches run; settle waits for all of them and the compass
        // must then hold two dots.
        fetching.countDown();
        settle();
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.imageViewCompass)).getChildCount());
    }

    @Test
    public void leavingTheRadarWhileItFetches() throws Exception {
        neighbours(13.3);
        ActivityController<MainActivity> radar = Robolectric.buildActivity(MainActivity.class).setup();
        // fetched waits until the fetch ends but does not idle, so its result is still queued on
        // the main looper.
        fetched();
        // the fetch has ended; its result reaches the main thread only after the user has left
        radar.pause().stop().destroy();
        // Idling after destroy delivers the fetch result to a destroyed activity; the test passes
        // as long as that throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seekBarOffersLocationSettingsWhenLocationIsOff() throws Exception {
        Neighbours.signIn(Neighbours.register("radar", 13.1, LNG));
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openRadar();
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekBar);
        // A touch down then a move along the bar drags it; with GPS disabled this must raise the
        // dialog asking to turn GPS on.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 10, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS deaktiviert, GPS jetzt aktivieren?", shadowOf(dialog).getMessage().toString());
    }
}
