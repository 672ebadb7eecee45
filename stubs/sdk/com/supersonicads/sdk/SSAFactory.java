/** Stand-in for the ad SDK's SSAFactory: hands out an advertiser that does nothing. */
package com.supersonicads.sdk;

public class SSAFactory {
    public static SSAAdvertiser getAdvertiserInstance() {
        return new SSAAdvertiser();
    }
}
