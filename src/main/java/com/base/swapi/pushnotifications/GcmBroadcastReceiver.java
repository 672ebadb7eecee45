package com.base.swapi.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.base.swapi.Utilities;

/**
 * Hands a push's "message" on to the app as the local NEW_PUSH_EVENT broadcast.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent pushEvent = new Intent(Utilities.NEW_PUSH_EVENT);
        pushEvent.putExtra(Utilities.EXTRA_MESSAGE, intent.getStringExtra("message"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(pushEvent);
    }
}
