/*
 * Checks IconService and the boot broadcast, both controlled by booleans in the "config"
 * preferences. iconService() creates the service and delivers one start command, after which the
 * shadow shows whether the service went to the foreground.
 */
package es.com.brarivex.oneclickphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import es.com.brarivex.oneclickphoto.servicios.IconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void config(String key, boolean value) {
        // commit writes synchronously, so the very next start or broadcast reads the flag.
        app.getSharedPreferences("config", 0).edit().putBoolean(key, value).commit();
    }

    private IconService iconService() {
        // Flags 0 and start id 1, as for a first start; each call builds a new service, so the
        // second call reads the changed flag.
        return Robolectric.buildService(IconService.class, new Intent(app, IconService.class)).create().startCommand(0, 1).get();
    }

    @Test
    public void iconServiceShowsAForegroundNotificationThatOpensOneClickPhoto() {
        Notification notification = shadowOf(iconService()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.hacer_foto), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.toca), notification.tickerText);
        assertEquals(app.getResources().getColor(R.color.primary), notification.color);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OneClickPhoto.class.getName(), tap.getComponent().getClassName());
        // With foreground set to false, a freshly started service gives no foreground
        // notification.
        config("foreground", false);
        assertNull(shadowOf(iconService()).getLastForegroundNotification());
    }

    @Test
    public void bootStartsTheIconServiceUnlessNotificationsAreOff() {
        // The receiver runs only once the main looper idles, hence the idle after each broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        config("notif", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService already consumed the first start, so null here means the second
        // broadcast started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
