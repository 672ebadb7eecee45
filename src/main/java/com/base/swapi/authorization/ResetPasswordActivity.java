/*
 * Sends a password reset request for the entered e-mail. A click starts a resetPassword task that
 * shows a progress dialog and calls CNetworkManager.resetPassword in the background. It then maps
 * the integer result: 0 opens LoginActivity, 2 reports an unknown e-mail, 1 or 3 report a general
 * error, and any other value only closes the dialog.
 */
package com.base.swapi.authorization;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.base.swapi.R;
import com.base.swapi.Utilities;
import com.base.swapi.connection.CNetworkManager;

public class ResetPasswordActivity extends Activity {
    private Button btnReset;
    private EditText editEmail;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);

        btnReset = (Button) findViewById(R.id.resetPass_resetBtn);
        editEmail = (EditText) findViewById(R.id.resetPass_email);

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed, with no empty check; each click starts a new task.
                new resetPassword(editEmail.getText().toString()).execute();
            }
        });
    }

    private class resetPassword extends AsyncTask<Void, Void, Void> {
        private String email;
        /**
         * Result code from the server call; it is 0 until doInBackground assigns it.
         */
        private int iError;

        public resetPassword(String email){
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("Password", "Reseting password for email: " + email);
            CNetworkManager networkManager = new CNetworkManager(ResetPasswordActivity.this);
            iError = networkManager.resetPassword(email);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ResetPasswordActivity.this);
            progressDialog.setMessage("Login...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the code is checked, so it closes for every result.
            progressDialog.dismiss();
            if (iError == 1 || iError == 3) {
                Utilities.showMessage("Unknown Error contact support please", ResetPasswordActivity.this);
            }
            else if(iError == 2) {
                Utilities.showMessage("Unknown E-Mail!", ResetPasswordActivity.this);
            }
            else if(iError == 0) {
                // A new LoginActivity is started; this activity does not call finish itself.
                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }
}
