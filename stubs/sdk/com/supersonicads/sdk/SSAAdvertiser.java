/** Stand-in for the ad SDK's SSAAdvertiser: reports nothing. */
package com.supersonicads.sdk;

import android.content.Context;

public class SSAAdvertiser {
    public void reportAppStarted(Context context) {
    }
}
