/*
 * Screen showing one swap and its replies, built from the "Swap" parcelable in the launching
 * intent. onCreate starts a background fetch of the replies and attaches a SwapiAdapter, which
 * gets the replies added in onPostExecute on the UI thread. The bottom bar opens a reply popup,
 * starts a chat with the swap's author, or shares a text. Sending a reply POSTs it to the backend
 * and on success relaunches the activity with the same intent, so the list is rebuilt from a fresh
 * fetch. The toolbar menu reports the swap through CNetworkManager on an AsyncTask.
 */
package com.base.swapi.Swapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.base.swapi.R;
import com.base.swapi.SwapiApp;
import com.base.swapi.Utilities;
import com.base.swapi.chat.ChatActivity;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SwapiView extends ActionBarActivity {
    private ListView listView;
    private CSwapi swap;
    private ArrayList<CReply> replies;
    private SwapiAdapter swapiAdapter;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_swapi);

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Swap");

        listView = (ListView)findViewById(R.id.listSwapiBoard);
        replies = new ArrayList<>();

        // All the setup below depends on the extras; without them no adapter is attached and the
        // list stays empty.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            swap = extras.getParcelable("Swap");
            // Starting the fetch before the adapter exists is fine: onPostExecute is posted to the
            // main thread, so it cannot run until onCreate has returned and swapiAdapter is set.
            fetchReplies(swap.getId(), false);
            swapiAdapter = new SwapiAdapter(this, swap);
            listView.setAdapter(swapiAdapter);

            listView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    LayoutInflater layoutInflater = (LayoutInflater) SwapiView.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popUpView = layoutInflater.inflate(R.layout.report, null, false);
                    final PopupWindow popWindow = new PopupWindow(popUpView, LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    popWindow.setBackgroundDrawable(new ColorDrawable());
                    popWindow.setFocusable(false);
                    popWindow.setOutsideTouchable(true);
                    popWindow.showAsDropDown(view);


                    return true;
                }
            });

            RelativeLayout comment = (RelativeLayout) findViewById(R.id.deepview_comment_box);
            TextView commentCount = (TextView) findViewById(R.id.deepview_comment_count);
            ImageView chat = (ImageView) findViewById(R.id.deepview_chat);
            ImageView share = (ImageView) findViewById(R.id.deepview_share);
            // With zero replies the count is hidden, while the comment box stays clickable.
            if (swap.getReplies() == 0) {
                commentCount.setVisibility(View.INVISIBLE);
            } else {
                commentCount.setText(String.valueOf(swap.getReplies()));
            }
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShowPopup(view);
                }
            });
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Chat only opens for another user's swap; on the local user's own swap the
                    // tap does nothing.
                    if(swap.getUser().getId()!=Utilities.getLocalUser(SwapiView.this).getId()) {
                        Bundle b = new Bundle();
                        b.putString("type","user");
                        b.putParcelable("user",swap.getUser());
                    ChatActivity.start(SwapiView.this,b);
                }}
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Kennst du schon Swapi? Die App für Nachbarn! http://www.neighbour-app.example  ");
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "share"));
                }
            });
        }
    }

    /**
     * Builds the fetch task with the swap id and the local user's id and runs it in the
     * background.
     */
    public  void fetchReplies(int id, boolean isRefresh) {
        fetchReplies fr = new fetchReplies(id, Utilities.getLocalUser(this).getId(), this);
        fr.execute();
    }

    /**
     * Builds a full-screen reply popup anchored at the bottom of the window.
     */
    public void onShowPopup(View v){
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.reply_layout, null, false);

        final EditText editReply = (EditText)popUpView.findViewById(R.id.reply_edit);
        final ImageButton btnReply = (ImageButton)popUpView.findViewById(R.id.reply_button);

        final Animation animRotate = AnimationUtils.loadAnimation(this, R.anim.rotate);

        // The last argument makes the popup focusable, which the EditText needs to get keyboard
        // input.
        final PopupWindow popupWindow = new PopupWindow(popUpView, LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.reply_background));
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0,0);

        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rotate animation plays on every tap, even when the text is empty and nothing
                // is sent.
                btnReply.startAnimation(animRotate);
                String mReply = editReply.getText().toString();
                // An empty reply sends nothing; the hint turns red instead.
                if(Utilities.isEmptyString(mReply)) {
                    editReply.setHintTextColor(Color.RED);
                    editReply.setHint("Antwort");
                }else {
                    StringRequest sr = new StringRequest(Request.Method.POST, SwapiApp.backend("http://203.0.113.10/Swapi/swaps/addReply.php"), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // After a successful post the popup is closed and the screen is
                            // rebuilt, which fetches the replies again.
                            popupWindow.dismiss();
                            restart();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The popup stays open with the text, so the user can send it again.
                            btnReply.setEnabled(true);
                            Utilities.showMessage(getString(R.string.reply_failed), SwapiView.this);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("swapID", String.valueOf(swap.getId()));
                            params.put("creatorID", String.valueOf(Utilities.getLocalUser(SwapiView.this).getId()));
                            // getParams runs when Volley builds the request body, so it reads the
                            // field's text at that moment and sends it Uri-encoded.
                            params.put("response", Uri.encode(editReply.getText().toString()));

                            return params;
                        }
                    };
                    SwapiApp.getInstance().addToRequestQueue(sr, "add_reply");
                    // The button stays disabled while the request is pending, so the same reply is
                    // not sent twice; only the error path turns it back on.
                    btnReply.setEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.swap_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The report action is handled here; every other item, such as the toolbar's home button,
        // goes to the superclass.
        switch(item.getItemId()){
            case R.id.action_report_swap:
                new reportSwap(swap.getId(),Utilities.getLocalUser(this).getId()).execute();
                consumed=true;
                break;
            default:
                consumed=super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
    /**
     * Finishing and starting the same intent creates a new instance, which runs onCreate and the
     * reply fetch again with the same extras.
     */
    public void restart() {
        finish();
        startActivity(getIntent());
    }
    /**
     * Same report call as the adapter's, but with the swap's id and this activity as context,
     * started from the menu.
     */
    private class reportSwap extends AsyncTask<Void, Void, Void> {
        private int swapID;
        private int reporterID;

        public reportSwap(int swapID, int reporterID) {
            this.swapID = swapID;
            this.reporterID=reporterID;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CNetworkManager networkManager = new CNetworkManager(SwapiView.this);
            networkManager.reportSwap(swapID, reporterID);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Utilities.showMessage(SwapiView.this.getResources().getString(R.string.report_done), SwapiView.this);
        }
    }

    /**
     * Loads the swap's replies in the background and hands them to the adapter on the UI thread;
     * the JSONArray field carries the result from doInBackground to onPostExecute.
     */
    private class fetchReplies extends AsyncTask<Void, Void, Void> {
        private int id;
        private int uid;
        private Context context;
        private JSONArray replies;

        public fetchReplies(int id, int uid, Context context) {
            this.id = id;
            this.uid = uid;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CNetworkManager networkManager = new CNetworkManager(context);
            replies = networkManager.fetchReplies(id, uid);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // replies is null when the fetch failed; the page then shows the swap alone.
            for(int i = 0; replies != null && i < replies.length(); i++) {
                try {
                    // An entry that fails to parse is logged and skipped, and the remaining
                    // entries are still added.
                    CReply reply = JSONHelper.jsonToReply(replies.getJSONObject(i));
                    swapiAdapter.addReply(reply);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The list is redrawn once, after every parsed reply has been added.
            swapiAdapter.notifyDataSetChanged();
        }
    }


}
