/*
 * Finds the manifest's launcher activity through the package manager and builds it. It then keeps
 * building whatever activity the current screen started, until one starts none, and prints that
 * last screen's visible fields, buttons and texts. The chain must end at LoginActivity, which has
 * to show at least one field and one button.
 */
package com.base.swapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.base.swapi.authorization.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's launcher activity), follows the screens it opens
 * and prints what the last one shows. The README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void newUserLandsOnLogin() {
        Backend.start();
        // Restricting the query to this package keeps other apps' launchers out, and exactly one
        // match is required.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        // The resolved activity becomes the explicit component that start() loads by class name.
        launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        Activity screen = start(launch);
        Intent next;
        // Robolectric only records started activities, so each recorded intent is built here in
        // turn; the loop stops at the first screen that starts nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = start(next);
        }

        StringBuilder shown = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        describe(screen.getWindow().getDecorView(), shown);
        System.out.print(shown);

        assertTrue(screen instanceof LoginActivity);
        String text = shown.toString();
        assertTrue(text.contains("field"));
        assertTrue(text.contains("button"));
    }

    private static Activity start(Intent intent) {
        try {
            // Needs an explicit component naming an Activity subclass; a class that can't be found
            // fails the test as an AssertionError.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are both TextViews, so they are tested first. Fields print their
        // hint, not their text, and plain TextViews print only when their text is non-empty.
        if (view instanceof EditText) {
            out.append("  field: ").append(((EditText) view).getHint()).append('\n');
        } else if (view instanceof Button) {
            out.append("  button: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
