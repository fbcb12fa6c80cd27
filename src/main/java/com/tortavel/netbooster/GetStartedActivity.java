/*
 * Shows the activity_get_started layout and nothing more; no input or navigation is handled here.
 */
package com.tortavel.netbooster;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class GetStartedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
    }
}
