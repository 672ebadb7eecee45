/*
 * Edits or removes an existing reply or swap, chosen by the "type" extra of the launching intent.
 * onCreate loads the matching object, shows its body for editing, and records its id and kind in
 * fields that the two buttons' tasks read. Delete runs closeSwap, which finishes the activity once
 * the server call returns. Save runs updatePost and finishes at once with RESULT_OK, without
 * waiting for the request.
 */
package com.base.swapi.Swapi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.base.swapi.R;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CServer;

public class EditSwapActivity extends ActionBarActivity {

    private Toolbar toolbar;
    /**
     * True when editing a reply and false for a swap; closeSwap reads this field, and updatePost
     * is given a copy.
     */
    private boolean isPost;
    private CSwapi swap;
    private CReply reply;
    private String body;
    private int id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editswap);
        // The "type" extra must be present, or equals throws a NullPointerException; any value
        // other than "reply" is treated as a swap.
        if (getIntent().getStringExtra("type").equals("reply")) {
            // The reply arrives as a Serializable extra while the swap arrives as a Parcelable
            // one, so callers must put each in that form.
            reply = (CReply) getIntent().getSerializableExtra("reply");
            body = reply.getResponse();
            id = reply.getId();
            isPost = true;
        } else {
            swap = getIntent().getParcelableExtra("swap");
            body = swap.getContent();
            id = swap.getId();
            isPost = false;
        }
        final EditText editBody = (EditText) findViewById(R.id.edit_body);
        editBody.setText(body);

        Button btnDelete = (Button) findViewById(R.id.edit_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new closeSwap(id).execute();
            }
        });

        Button btnSave = (Button) findViewById(R.id.edit_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update runs in the background while finish is called straight away, so the
                // caller gets RESULT_OK before the server has the new text.
                new updatePost(id, editBody.getText().toString(), isPost, EditSwapActivity.this).execute();
                setResult(RESULT_OK);

                finish();
            }
        });
    }

    /**
     * Called from the onPostExecute of both tasks, on the UI thread.
     */
    public void close() {
        finish();
    }

    public class closeSwap extends AsyncTask<String, String, String> {

        private int id;

        public closeSwap(int id) {
            this.id = id;
        }

        @Override
        protected String doInBackground(String... params) {
            CNetworkManager networkManager = new CNetworkManager(EditSwapActivity.this);
            // A reply is deleted; a swap is closed.
            if (isPost) new CServer().deletePost(id); else networkManager.closeSwap(id);
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so the screen closes only once the delete or
         * close request has returned.
         */
        protected void onPostExecute(String string) {
            close();
        }
    }

    private class updatePost extends AsyncTask<String, String, String> {

        /**
         * The task's own copies of id, text and kind, fixed at creation so the request does not
         * read the activity's fields later.
         */
        private int id;
        private String newContent;
        private boolean isPost;
        private Context context;

        public updatePost(int id, String newContent, boolean isPost, Context context) {
            this.id = id;
            this.newContent = newContent;
            this.isPost = isPost;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            CNetworkManager networkManager = new CNetworkManager(context);
            networkManager.updatePost(id, newContent, isPost);
            return null;
        }

        protected void onPostExecute(String string) {
            close();
        }

    }
}
