/*
 * Runs the login screen. onCreate sizes a strip of repeated face images to cover the screen height
 * and scrolls it upward forever. It then wires three controls: create account opens registration,
 * the hidden reset button opens ResetPasswordActivity, and login checks that both fields are
 * non-empty before starting a doLogin task. That task shows a progress dialog and calls
 * CNetworkManager.login off the main thread. Back on the main thread it either stores the returned
 * user, avatar path and password through Utilities and opens MainActivity, or shows a failure
 * message.
 */
package com.base.swapi.authorization;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.swapi.MainActivity;
import com.base.swapi.R;
import com.base.swapi.Registration.RegisterDetailsActivity;
import com.base.swapi.Utilities;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.JSONHelper;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private EditText editIdentifier;
    private EditText editPassword;
    private Button btnLogin;
    private Button btnResetPass;
    private TextView txtCreateAcc;
    private RelativeLayout startSquenzerImage;
    private RelativeLayout faces;
    private Animation scroller;
    /**
     * Holds the dialog of the most recently started login task; onPreExecute creates it and
     * onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Filled from the two text fields on each login click, before they are validated.
     */
    private String sIdentifier;
    private String sPassword;

    private Utilities utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // start faces animation
        // the animated view
        int displayHeight = getScreenDimensions(this).y;
// the scrolling images
        Drawable drawable = getResources().getDrawable(R.drawable.scrollingfaces);
        // Must be positive, or the covering loop below never reaches the display height.
        int sizeHeight = drawable.getIntrinsicHeight();
        int repeatedSize = 0;
        // enough image repetitions to cover the display height
        for (int i = 0; i < displayHeight; i += sizeHeight) {
            // Rounds the display height up to whole tiles: a 1920-pixel display with 500-pixel
            // tiles passes here at 0, 500, 1000 and 1500, giving 2000.
            repeatedSize += sizeHeight;
        }
        // The added tile lets the strip slide up a full tile while still covering the screen, so
        // 2000 becomes 2500 in the example above.
        repeatedSize += sizeHeight; // extra space for the animation
        faces = (RelativeLayout) findViewById(R.id.RLfacesScrolling);
// set layout size
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) faces.getLayoutParams();
        layoutParams.height = repeatedSize;
        faces.setLayoutParams(layoutParams);
// start animation from bottom to top (0, 0) -> (0, -sizeHeight)
        Animation scroller = new TranslateAnimation(0, 0, 0, -sizeHeight);
        // The animation moves up exactly one tile height, and the strip repeats the image, so each
        // restart of the infinite loop shows no jump.
        scroller.setInterpolator(new LinearInterpolator());
        scroller.setRepeatCount(Animation.INFINITE);
        // One tile's worth of travel takes 26000 ms at constant speed.
        scroller.setDuration(26000L);
        faces.startAnimation(scroller);

        // end faces animation

        utils = new Utilities();

        editIdentifier = (EditText) findViewById(R.id.edit_login_Identifier);
        editPassword = (EditText) findViewById(R.id.edit_login_pass);
        btnLogin = (Button) findViewById(R.id.button_login_login);
        btnResetPass = (Button) findViewById(R.id.text_login_retrieve);
        txtCreateAcc = (Button) findViewById(R.id.text_login_create);

        /*
            Set onCLickListener for 'Create Account' TextView
        */
        txtCreateAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterDetailsActivity.class);

                startActivity(intent);
                overridePendingTransition(R.anim.swapi_custom_1, R.anim.stay);
            }
        });

        /*
            Set onCLickListener for 'Reset Password' button
         */
        btnResetPass.setVisibility(View.INVISIBLE);
        // The button has just been made invisible, keeping its layout space, yet this listener is
        // still attached.
        btnResetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });

        /*
            Set onCLickListener for 'Login' button
        */
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sIdentifier = editIdentifier.getText().toString();
                sPassword = editPassword.getText().toString();
                boolean bContinue = true;

                // Both fields are checked without stopping at the first empty one, so each empty
                // field gets a red hint; empty input shows no other message.
                if (utils.isEmptyString(sIdentifier)) {
                    editIdentifier.setHintTextColor(getResources().getColor(R.color.indi_red));
                    bContinue = false;
                }

                if (utils.isEmptyString(sPassword)) {
                    editPassword.setHintTextColor(getResources().getColor(R.color.indi_red));
                    bContinue = false;
                }

                if (bContinue) {
                    // A new task object is made for each click because an AsyncTask instance can
                    // only be executed once.
                    new doLogin(sIdentifier, sPassword).execute();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads pixel width and height from the given context's display metrics; onCreate uses only
     * the height.
     */
    public static Point getScreenDimensions(Context activity) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    /**
     * Runs one login attempt: onPreExecute and onPostExecute run on the main thread, with the
     * network call in doInBackground between them.
     */
    private class doLogin extends AsyncTask<Void, Void, Void> {
        private String identifier;
        private String password;
        private JSONObject localUser;

        public doLogin(String identifier, String password){
            this.identifier = identifier;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            CNetworkManager networkManager = new CNetworkManager(LoginActivity.this);
            // Stays null when login fails; onPostExecute uses that to choose between storing the
            // user and showing the error.
            localUser = networkManager.login(identifier, password);
            return null;
        }

        @Override
        protected void onPreExecute(){
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Login...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result){
            progressDialog.dismiss();
            if (localUser != null) {
                utils.saveLocalUser(LoginActivity.this, localUser);
                // The avatar path comes from converting the same JSON object into a user.
                utils.saveImagePath(LoginActivity.this, JSONHelper.jsonToUser(localUser).getAvatarPath());
                utils.savePassword(LoginActivity.this, password);
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // With CLEAR_TOP, activities above an existing MainActivity in the task are
                // closed; this activity does not call finish itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else {
                utils.showMessage("Login fehlgeschlagen! Überprüfen sie Ihre Anmeldeinformationen!", LoginActivity.this);
            }
        }
    }

}
