/*
 * Last step of registration: the user can share an invitation text through any app that accepts
 * plain text, or skip, which logs in with the email and password handed over in the starting
 * intent. A background task calls the network login. Back on the UI thread, it either stores the
 * returned user and password and opens the main screen in a new task, or shows a failure message.
 */
package com.base.swapi.Registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.base.swapi.MainActivity;
import com.base.swapi.R;
import com.base.swapi.Utilities;
import com.base.swapi.connection.CNetworkManager;

import org.json.JSONObject;

public class InviteFriendsActivity extends Activity {



    private ProgressDialog progressDialog;
    private Button inviteFriends;
    private Button skip;
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tellafriend);
        super.onCreate(savedInstanceState);

        // The "email" and "password" extras are put here by the registration screen after the chat
        // sign-up succeeds. If they are absent, both are null and are passed on to login as they
        // are.
        username = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");

        inviteFriends = (Button) findViewById(R.id.btn_tell_friends);
        skip = (Button) findViewById(R.id.btn_tell_skip);

        inviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareSwapi));
                sendIntent.setType("text/plain");
                // Wrapping the intent in a chooser asks for the target app each time instead of
                // using a remembered default.
                startActivity(Intent.createChooser(sendIntent, "share"));
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new task instance, because an AsyncTask can be executed only
                // once.
                new doLogin(username,password).execute();
            }
        });

    }

    private class doLogin extends AsyncTask<Void,Void,Void> {

        private String identifier;
        private String password;

        private JSONObject localUser;

        public doLogin(String identifier, String password){
            this.identifier = identifier;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CNetworkManager networkManager = new CNetworkManager(InviteFriendsActivity.this);
            // A null result stands for a failed login; onPostExecute checks for it on the UI
            // thread.
            localUser = networkManager.login(identifier,password);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InviteFriendsActivity.this);
            progressDialog.setMessage("Login...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if(localUser != null){
                Utilities.saveLocalUser(InviteFriendsActivity.this,localUser);
                Utilities.savePassword(InviteFriendsActivity.this,password);
                Intent intent = new Intent(InviteFriendsActivity.this,MainActivity.class);
                // If a main screen already runs in the task, CLEAR_TOP removes the activities
                // above it, including these registration screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }else{
                Utilities.showMessage("Login fehlgeschlagen! Überprüfen sie Ihre Anmeldeinformationen!",InviteFriendsActivity.this);
            }
        }
    }
}
