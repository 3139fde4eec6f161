/*
 * Displays the intro layout; beyond inflating it, the screen has no behaviour of its own.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.os.Bundle;

public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
    }
}
