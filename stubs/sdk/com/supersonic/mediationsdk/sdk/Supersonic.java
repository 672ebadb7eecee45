/** Stand-in for the ad SDK's Supersonic mediation agent: shows no ads. */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

public class Supersonic {
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }
}
