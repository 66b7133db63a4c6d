/*
 * Shows the activity_about layout and nothing else; OneClickPhotoTest reads the second child of
 * the layout root as the about text, so changing the child order breaks that test.
 */
package es.com.brarivex.oneclickphoto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the app's name and a line about it. Back returns to OneClickPhoto, whose onResume
 * decides whether an interstitial is shown.
 */
public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
