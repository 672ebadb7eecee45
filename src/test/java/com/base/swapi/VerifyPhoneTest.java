/*
 * Covers the first screens of phone registration: the country list with its search filter, and the
 * verification screen that texts a six-digit code and waits for it to come back. Robolectric's
 * ShadowSmsManager records outgoing texts instead of sending them. Incoming texts are faked by
 * broadcasting SMS_RECEIVED with hand-built PDUs, and the countdown is driven by idling the main
 * looper for set durations.
 */
package com.base.swapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.base.swapi.Registration.Country;
import com.base.swapi.Registration.CountryActivity;
import com.base.swapi.Registration.RegisterDetailsActivity;
import com.base.swapi.Registration.VerifiyPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneTest {

    @Test
    public void searchNarrowsAndWidensThenATapOpensVerification() throws Exception {
        Activity countries = Robolectric.buildActivity(CountryActivity.class).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.listCountrys);
        // Unfiltered, the list has exactly one row per entry of the countries array.
        assertEquals(countries.getResources().getStringArray(R.array.countries).length, list.getAdapter().getCount());
        // The test supplies its own RoboMenu and calls onCreateOptionsMenu on it to reach the
        // SearchView the activity installs.
        Menu menu = new RoboMenu(countries);
        countries.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // The lowercase query matches "Deutschland", so matching ignores case.
        search.setQuery("deu", false);
        assertEquals(Arrays.asList("Deutschland +49"), rows(list, 1));
        // Widening "deu" to "d" brings rows back, so each query filters the full list and not the
        // previous result.
        search.setQuery("d", false);
        assertEquals(Arrays.asList("Dänemark +45", "Demokratische Republik Kongo +243", "Deutschland +49", "Dominica +1767",
                "Dominikanische Republik +1809", "Dschibuti +253"), rows(list, 6));

        // In the six-row result Deutschland is at position 2; tapping it sends that Country to
        // verification as the "COUNTRY" extra.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        Intent verify = shadowOf(countries).getNextStartedActivity();
        assertEquals(VerifiyPhoneActivity.class.getName(), verify.getComponent().getClassName());
        Country country = verify.getParcelableExtra("COUNTRY");
        assertEquals("Deutschland;Germany;49", country.getCountry() + ";" + country.getInternationalName() + ";" + country.getCountryDialCode());
    }

    @Test
    public void verifySendsTheSmsAndTheIncomingSmsOpensRegistration() {
        VerifiyPhoneActivity verify = start();
        assertEquals("Deutschland", text(verify, R.id.txt_createnumber_countryselector));
        assertEquals("+49", text(verify, R.id.edit_createnumber_countrycode));
        // With no number typed, clicking Verify only turns the phone field's hint red and sends
        // nothing.
        verify.findViewById(R.id.btn_createnumber_verify).performClick();
        assertEquals(verify.getResources().getColor(R.color.indi_red),
                ((TextView) verify.findViewById(R.id.edit_createnumber_phone)).getCurrentHintTextColor());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // The number is typed without its leading zero; the text goes to 01701234567, with the 0
        // added.
        ShadowSmsManager.TextSmsParams sms = send(verify, "1701234567");
        assertEquals("01701234567", sms.getDestinationAddress());
        // The message is the fixed phrase, a space and exactly six digits.
        assertTrue(sms.getText().matches("Welcome to swapi \\d{6}"));
        assertNull(sms.getScAddress());
        // While waiting the Verify button is hidden; after 10 s of looper time the timer reads 50,
        // counting down from 60.
        assertEquals(View.INVISIBLE, verify.findViewById(R.id.btn_createnumber_verify).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Verifying number: 50", text(verify, R.id.txt_createnumber_timer));

        // The phrase without the sent code verifies nothing; the sent text does.
        for (String text : new String[]{"Welcome to swapi", sms.getText()}) {
            // Checked before each broadcast: after the phrase without the code nothing has started
            // yet.
            assertNull(shadowOf(verify).getNextStartedActivity());
            // A GSM deliver PDU: no service centre, sender 1234, the text in UCS-2.
            byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x61, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length};
            byte[] pdu = Arrays.copyOf(head, head.length + body.length);
            System.arraycopy(body, 0, pdu, head.length, body.length);
            // Granted before the broadcast, which carries the PDU as the only element of the
            // "pdus" array.
            shadowOf(verify.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
            verify.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
            // Idling the main looper lets the receiver handle the broadcast before the next round
            // or the checks below.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the message with the code opened registration, and it passes the full number with
        // its 0 as "PHONE".
        Intent register = shadowOf(verify).getNextStartedActivity();
        assertEquals(RegisterDetailsActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("01701234567", register.getStringExtra("PHONE"));

        // A single ACTION_DOWN touch event on the country selector is enough to reopen the country
        // list.
        verify.findViewById(R.id.txt_createnumber_countryselector).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(CountryActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheSmsVerificationFailsAfterAMinute() {
        VerifiyPhoneActivity verify = start();
        send(verify, "01701234567");
        // No toast at 59 s, but the failure toast by 61 s, so the one-minute timeout fires between
        // them and brings the Verify button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Verification failed! Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.btn_createnumber_verify).getVisibility());
    }

    @Test
    public void leavingTheScreenUnregistersTheSmsReceiver() {
        // Destroying the screen right after setup must leave no receiver for SMS_RECEIVED.
        Robolectric.buildActivity(VerifiyPhoneActivity.class).setup().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty());
    }

    private static VerifiyPhoneActivity start() {
        // Every verification test starts from Deutschland with dial code 49.
        Intent intent = new Intent(Neighbours.context(), VerifiyPhoneActivity.class).putExtra("COUNTRY", new Country("Deutschland", "Germany", 49));
        return Robolectric.buildActivity(VerifiyPhoneActivity.class, intent).setup().get();
    }

    /**
     * Returns the params of the last text sent, or null when the click sent none.
     */
    private static ShadowSmsManager.TextSmsParams send(Activity verify, String phone) {
        ((TextView) verify.findViewById(R.id.edit_createnumber_phone)).setText(phone);
        verify.findViewById(R.id.btn_createnumber_verify).performClick();
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits (up to 5 s) for the filter to show that many rows: "name +code". */
    private static List<String> rows(ListView list, int count) throws InterruptedException {
        // Rows are read from the adapter rather than the ListView, so they count even if they are
        // not laid out.
        ListAdapter adapter = list.getAdapter();
        // The filter's result may arrive later, so the loop sleeps 100 ms and idles the looper up
        // to 50 times (5 s). If the count never matches, the rows are still returned and the
        // caller's assertEquals fails.
        for (int i = 0; i < 50 && adapter.getCount() != count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<String>();
        // Each row is built fresh with a null convertView and read as "name code", for example
        // "Deutschland +49".
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtCountryName)).getText() + " " + ((TextView) row.findViewById(R.id.txtCountryCode)).getText());
        }
        return rows;
    }
}
