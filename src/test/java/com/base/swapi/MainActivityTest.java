/*
 * Drives MainActivity under Robolectric with a user registered in the in-process Backend and
 * signed in on the device. The first test checks the three tab titles and that tab clicks and
 * pager moves stay in step. It then waits until the backend's user holds a chat id, and checks
 * that each menu item starts its screen. The second test stores a wrong password before the
 * activity starts and expects the chat login failure to show as a dialog.
 */
package com.base.swapi;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.base.swapi.Swapi.CreateSwapActivity;
import com.base.swapi.administorial.TermsOfUse;
import com.base.swapi.chat.ChatService;
import com.base.swapi.materialviews.SlidingTabLayout;
import com.base.swapi.profil.ProfileActivity;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTabsLogsIntoChatAndOpensMenuScreens() throws Exception {
        // registerWithChat also signs the user up for chat with the zero-padded id as login, so
        // MainActivity's chat login has an account to reach.
        JSONObject user = Neighbours.signIn(Neighbours.registerWithChat("Main", 52.52, 13.40));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        String[] titles = {"Livefeed", "Messenger", "Radar"};
        // Each tab is a TextView child of the layout, so the child count must equal the number of
        // titles.
        assertEquals(titles.length, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // The click on the third tab checks tab to pager; setting the pager back to page 1 checks
        // pager to tab.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(tabs.getChildAt(1).isSelected());

        // Backend users are held in id order from 1, so id 5 sits at index 4.
        JSONObject held = backend.Backend.start().users.get(user.getInt("id") - 1);
        // The chat login finishes asynchronously; this idles and sleeps up to 100 times 50 ms,
        // about 5 s, until the user holds a quickbloxID.
        for (int i = 0; i < 100 && held.isNull("quickbloxID"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        QBUser chatUser = ChatService.getInstance().getCurrentUser();
        String id = user.getString("id");
        // Logins are the id padded to two digits: id "7" gives "07", id "12" stays "12".
        assertEquals(id.length() < 2 ? "0" + id : id, chatUser.getLogin());
        assertEquals(String.valueOf(chatUser.getId()), held.getString("quickbloxID"));

        // items and screens are parallel arrays: the menu item at index i must start the activity
        // at index i.
        int[] items = {R.id.action_addswap, R.id.action_profile, R.id.action_terms};
        Class<?>[] screens = {CreateSwapActivity.class, ProfileActivity.class, TermsOfUse.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity consumes the intent it answers, so each pass sees only the
            // intent its own click started.
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void wrongSavedPasswordShowsChatLoginErrors() throws Exception {
        Neighbours.signIn(Neighbours.registerWithChat("Wrong", 52.52, 13.40));
        // Overwrites the password signIn saved, so the chat login MainActivity attempts on setup
        // fails.
        Utilities.savePassword(Neighbours.context(), "wrong");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is a fixed prefix followed by the errors themselves, so only the prefix is
        // checked.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("chat login errors: "));
    }
}
