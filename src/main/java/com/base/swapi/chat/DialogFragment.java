/*
 * Shows the user's chat dialogs. onCreateView inflates the layout, registers a local receiver for
 * push events, shows a progress bar and, if a session is active, schedules the load. getDialogs
 * asks ChatService for the dialogs. On success it hides the progress bar, shows the empty notice
 * only for an empty list and builds a DialogAdapter; on error it shows an alert. Tapping a row
 * opens ChatActivity with the chosen dialog.
 */
package com.base.swapi.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.SwapiApp;
import com.base.swapi.Utilities;
import com.base.swapi.pushnotifications.PlayServicesHelper;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;

import java.util.ArrayList;
import java.util.List;

public class DialogFragment extends Fragment {

    private static final String TAG = "DialogFragment";
    private ListView dialogListView;
    private ProgressBar progressBar;
    private TextView txtNoMessage;
    /**
     * The hosting activity, captured in onCreateView.
     */
    private Context context;
    private PlayServicesHelper playServicesHelper;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_messenger, container, false);
        context = getActivity();
        dialogListView = (ListView) rootView.findViewById(R.id.listDialogs);
        progressBar = (ProgressBar) rootView.findViewById(R.id.dialog_progressbar);
        txtNoMessage = (TextView) rootView.findViewById(R.id.staus_nomessage);
        // Taken from the activity's layout, not from this fragment's view.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);

        // Listens for local NEW_PUSH_EVENT broadcasts until the view is destroyed; the receiver
        // only logs the message.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPushReceiver,
                new IntentFilter(Utilities.NEW_PUSH_EVENT));

        // With no active session nothing is scheduled, so the bar stays visible.
        progressBar.setVisibility(View.VISIBLE);

        // The session is checked once, when the view is created; loading then waits 5000 ms on the
        // main thread and is skipped if the fragment has left its activity by then.
        if (SwapiApp.getInstance().isSessionActive()) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        getDialogs();
                    }
                }
            }, 5000);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the same receiver instance registered in onCreateView, keeping the pair
        // balanced.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPushReceiver);
        super.onDestroyView();
    }


    private void getDialogs() {
        // A new helper is built on each load.
        playServicesHelper = new PlayServicesHelper(getActivity());
        // Update chat dialogs list
        ChatService.getInstance().getDialogs(new QBEntityCallbackImpl() {
            @Override
            public void onSuccess(Object object, Bundle bundle) {
                progressBar.setVisibility(View.GONE);
                // Relies on the callback delivering an ArrayList of QBDialog; the raw cast is
                // unchecked.
                ArrayList<QBDialog> dialogsList = (ArrayList) object;
                if (dialogsList.size() > 0) {
                    txtNoMessage.setVisibility(View.GONE);
                } else {
                    txtNoMessage.setVisibility(View.VISIBLE);
                }
                // An empty list still gets an adapter, so the list view shows no rows.
                buildListView(dialogsList);

            }

            @Override
            public void onError(List errors) {
                progressBar.setVisibility(View.GONE);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // The error list is shown through its string form.
                dialog.setMessage("get dialogs errors: " + errors).create().show();
            }
        });
    }

    void buildListView(List<QBDialog> dialogs) {
        // Final so the click listener reads items from this adapter; each load replaces the
        // previous adapter.
        final DialogAdapter adapter = new DialogAdapter(dialogs, getActivity());
        dialogListView.setAdapter(adapter);
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                // The clicked position indexes straight into the adapter's list, since getItem
                // returns the element at that index.
                QBDialog selectedDialog = (QBDialog) adapter.getItem(i);
                Bundle bundle = new Bundle();
                // The bundle carries the dialog under "dialog" and the string "dialog" under
                // "type".
                bundle.putSerializable("dialog", selectedDialog);
                bundle.putString("type", "dialog");
                ChatActivity.start(getActivity(), bundle);
            }
        });
    }

    /**
     * Created with the fragment, so it exists before onCreateView registers it.
     */
    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra(Utilities.EXTRA_MESSAGE);
            Log.i(TAG, "Receiving event new-push-event with data: " + message);
        }
    };
}
