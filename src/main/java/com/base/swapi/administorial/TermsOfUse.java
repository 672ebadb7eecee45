/*
 * Shows a static page: on creation the activity only sets the terms_german layout as its content.
 */
package com.base.swapi.administorial;

import android.app.Activity;
import android.os.Bundle;

import com.base.swapi.R;

public class TermsOfUse extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_german);

    }
}
