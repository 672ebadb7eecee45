/*
 * Verifies a phone number by texting a random six-digit code to the number typed in, then waiting
 * up to a minute for an incoming SMS whose body contains that same text. onCreate registers the
 * SMS receiver, and each verify tap sets sentText, sends the message and starts a countdown. The
 * receiver and the countdown share sentText, isVerified and timer. A matching SMS cancels the
 * countdown and opens RegisterDetailsActivity with the number, while an expired countdown restores
 * the button so the user can retry. onDestroy releases whichever of the receiver and timer are
 * still held.
 */
package com.base.swapi.Registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.base.swapi.R;
import com.base.swapi.Utilities;

import java.security.SecureRandom;

public class VerifiyPhoneActivity extends Activity {

    EditText editPhoneNumber, editCountryCode;
    Utilities utilities;
    Button btnVerify;
    TextView txtCountry, txtTimer;
    CountryHelper countryHelper;
    /**
     * Created anew on each verify tap. onClick assigns it before it returns, so a matching
     * broadcast handled on the main thread after that tap finds it set and can cancel it.
     */
    CountDownTimer timer;
    ProgressBar progressBar;
    /**
     * Set only by the SMS receiver; the countdown's onFinish reads it to choose between the
     * failure message and moving on.
     */
    boolean isVerified = false;
    // The text sent with the code of the last verify tap; only an SMS holding it verifies.
    String sentText;
    /**
     * Kept so it is unregistered exactly once, on the first match or in onDestroy. It is set to
     * null after a match so onDestroy does not unregister it again, which Android rejects with an
     * IllegalArgumentException.
     */
    BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createacc_number);
        countryHelper = new CountryHelper(this);
        countryHelper.init();
        utilities = new Utilities();
        txtCountry = (TextView) findViewById(R.id.txt_createnumber_countryselector);
        txtTimer = (TextView) findViewById(R.id.txt_createnumber_timer);
        editCountryCode = (EditText) findViewById(R.id.edit_createnumber_countrycode);
        editPhoneNumber = (EditText) findViewById(R.id.edit_createnumber_phone);
        btnVerify = (Button) findViewById(R.id.btn_createnumber_verify);
        progressBar = (ProgressBar) findViewById(R.id.verify_progressBar);

        // Registered in onCreate with the BROADCAST_SMS permission, so only a sender holding that
        // permission can deliver to it; it stays active until a match or onDestroy.
        registerReceiver(smsReceiver = new BroadcastReceiver() {

            // Get the SMS message passed in
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

                    Bundle bundle = intent.getExtras();
                    SmsMessage[] msgs = null;
                    if (bundle != null) {
                        // retrieve the SMS message received
                        try {
                            // Each pdus entry is one raw PDU, and a long SMS can arrive split over
                            // several. Each part is checked on its own, so sentText must appear
                            // whole inside one part.
                            Object[] pdus = (Object[]) bundle.get("pdus");
                            msgs = new SmsMessage[pdus.length];
                            for (int i = 0; i < msgs.length; i++) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                String body = msgs[i].getMessageBody();
                                // Skips parts with no body, any SMS before the first tap (sentText
                                // still null), and any SMS without the current code. Each tap
                                // overwrites sentText, so a code from an earlier tap no longer
                                // matches.
                                if (body == null || sentText == null || !body.contains(sentText)) {
                                    continue;
                                }
                                // Unregistering here stops any later SMS broadcast from reaching
                                // this receiver.
                                unregisterReceiver(this);
                                smsReceiver = null;
                                isVerified = true;
                                // Cancelling keeps onFinish from running, so the failure toast
                                // does not appear after a match.
                                timer.cancel();
                                String phone;
                                // Adds a leading zero when it is absent, the same rule onClick
                                // used for the number the SMS went to. For example, "1701234567"
                                // becomes "01701234567", while a number already starting with 0
                                // stays as typed.
                                if(editPhoneNumber.getText().toString().startsWith("0")) {
                                    phone = editPhoneNumber.getText().toString();
                                } else {
                                    phone = "0" + editPhoneNumber.getText().toString();
                                }
                                Intent register = new Intent(VerifiyPhoneActivity.this, RegisterDetailsActivity.class);
                                register.putExtra("PHONE", phone);
                                startActivity(register);
                                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), "android.permission.BROADCAST_SMS", null);

        // The country comes only from the launching intent; without it, the country label and the
        // dial code field keep their layout values.
        Country country = getIntent().getParcelableExtra("COUNTRY");

        if(country != null) {
            txtCountry.setText(country.getCountry());
            // For example, a dial code of 44 is shown as "+44", and the cursor is placed after it.
            editCountryCode.setText("+" + String.valueOf(country.getCountryDialCode()));
            editCountryCode.setSelection(editCountryCode.getText().length());
        }

        txtCountry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the country picker on the initial press only. Returning false leaves the
                // touch unconsumed for the view's other handling.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(VerifiyPhoneActivity.this, CountryActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phoneNumber = editPhoneNumber.getText().toString();
                boolean bContinue = true;

                // Both fields are checked before the decision, so each empty one gets a red hint
                // at once, not just the first.
                if(utilities.isEmptyString(txtCountry.getText().toString())) {
                    txtCountry.setHintTextColor(getResources().getColor(R.color.indi_red));
                    bContinue = false;
                }

                if(utilities.isEmptyString(editPhoneNumber.getText().toString())) {
                    editPhoneNumber.setHintTextColor(getResources().getColor(R.color.indi_red));
                    bContinue = false;
                }

                if (bContinue) {

                    // Only the national number gets the leading zero; the country code field is
                    // not part of the number the SMS is sent to.
                    if(phoneNumber.charAt(0) != '0') {
                        phoneNumber = "0" + editPhoneNumber.getText().toString();
                    }

                    btnVerify.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    txtTimer.setVisibility(View.VISIBLE);

                    SmsManager smsManger = SmsManager.getDefault();
                    // 100000 plus a value from 0 to 899999 gives a code from 100000 to 999999, so
                    // it is always six digits. SecureRandom keeps it from being predicted from
                    // earlier codes.
                    sentText = "Welcome to swapi " + (100000 + new SecureRandom().nextInt(900000));
                    // No sent or delivery PendingIntent is passed, so a failed send shows only as
                    // the countdown running out.
                    smsManger.sendTextMessage(phoneNumber, null, sentText, null, null);

                    // Counts down 60 seconds in one-second steps. onTick shows whole seconds left
                    // by integer division, so 59400 ms shows 59.
                    timer = new CountDownTimer(60000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            txtTimer.setText("Verifying number: " + millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            // Reached only when the countdown ends without being cancelled. On
                            // failure, the button, spinner and timer text return to their pre-tap
                            // state so the user can tap again.
                            if(!isVerified) {
                                Toast.makeText(VerifiyPhoneActivity.this, "Verification failed! Please try again", Toast.LENGTH_LONG).show();
                                btnVerify.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                                txtTimer.setVisibility(View.INVISIBLE);
                            } else {
                                Intent register = new Intent(VerifiyPhoneActivity.this, RegisterDetailsActivity.class);
                                startActivity(register);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Either field may be null here: the receiver after a match, the timer if verify was never
        // tapped.
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
