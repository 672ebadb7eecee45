package com.base.swapi.livefeed;

import com.base.swapi.Swapi.CSwapi;
import com.base.swapi.connection.CUser;

/**
 * Custom LiveFeedItem
 * This class contains the CSwapi and the CUser
 * The Swap contains the description while the user contains all the users data
 */
public class CLiveFeedItem {

    private CSwapi swap;
    private CUser user;


    /**
     * Pairs a swap with the user shown beside it; both references are stored as given and can be
     * swapped out through the setters.
     */
    public CLiveFeedItem(CSwapi swap, CUser user) {
        this.swap = swap;
        this.user = user;
    }

    public CSwapi getSwap() {
        return swap;
    }

    public void setSwap(CSwapi swap) {
        this.swap = swap;
    }

    public CUser getUser() {
        return user;
    }

    public void setUser(CUser user) {
        this.user = user;
    }
}
