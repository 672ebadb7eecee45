/*
 * An Apache DefaultHttpClient built with its default constructor, given a Context.
 */
package com.base.swapi.connection;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

public class MyHttpClient extends DefaultHttpClient {

    public MyHttpClient(Context context) {
        super();
    }
}
