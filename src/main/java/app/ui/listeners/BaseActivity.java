/*
 * Sets the shared ApplicationPfort.ready flag true on resume and false on pause, before the
 * superclass handler runs, so it tracks whether a subclass screen is in the foreground.
 */
package app.ui.listeners;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import za.co.jaltatra.pfort.lib.ApplicationPfort;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        ApplicationPfort.ready = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        ApplicationPfort.ready = true;
        super.onResume();
    }
}
