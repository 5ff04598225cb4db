/*
 * Turns on vector drawable loading from resources, then starts MainActivity and finishes, so the
 * splash screen is not left in the back stack.
 */
package com.cyratec.cyratec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Vector icons
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        startActivity(new Intent(this, MainActivity.class));
        finish();


    }
}
