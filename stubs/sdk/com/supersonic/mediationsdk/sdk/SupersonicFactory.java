/** Stand-in for the ad SDK's SupersonicFactory: hands out a mediation agent that does nothing. */
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory {
    public static Supersonic getInstance() {
        return new Supersonic();
    }
}
