/*
 * Runs one launch on the simulated phone and prints the title, the size and sound line, and the
 * saved path. Host.phone(true) must come first, and frame() is what triggers the first photo whose
 * path is printed.
 */
package es.com.brarivex.oneclickphoto;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts OneClickPhoto in Robolectric, which stands in for the phone and its camera: the launcher
 * opens it with both permissions granted, the first preview frame arrives, and the screen is
 * printed. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host.phone(true);
        OneClickPhoto activity = Host.launch().get();
        Host.frame();
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        System.out.println("tv_res_sound: " + ((TextView) activity.findViewById(R.id.tv_res_sound)).getText());
        System.out.println("tv_ruta: " + ((TextView) activity.findViewById(R.id.tv_ruta)).getText());
    }
}
