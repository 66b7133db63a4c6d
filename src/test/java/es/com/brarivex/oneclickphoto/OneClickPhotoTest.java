/*
 * Checks OneClickPhoto end to end on the simulated phone from Host: launching, the photo and
 * stored sizes from the first frame, each toolbar menu, returning with interstitials, orientation
 * and a missing camera. Each test starts from the phone set up in @Before with both permissions
 * granted, calls launch(), and usually calls Host.frame() to get the first photo taken. Assertions
 * read the activity's views, the "config" preferences, broadcasts and shadow state.
 */
package es.com.brarivex.oneclickphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import es.com.brarivex.oneclickphoto.servicios.IconService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OneClickPhotoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app writes; Robolectric gives each test a fresh one,
     * so values start unset.
     */
    private final SharedPreferences config = app.getSharedPreferences("config", 0);
    private ActivityController<OneClickPhoto> controller;
    private OneClickPhoto activity;

    @Before
    public void phone() {
        Host.phone(true);
    }

    private void launch() {
        controller = Host.launch();
        activity = controller.get();
    }

    /**
     * Goes through the toolbar's menu as a tap would, rather than calling the activity's handler
     * directly.
     */
    private void menu(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts photos as media-scanner broadcasts, since the first-frame test shows each saved photo
     * announced by one.
     */
    private int photos() {
        int scans = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) scans++;
        return scans;
    }

    /** Away to another screen and back, as the gallery or About does; the preview comes up again. */
    private void awayAndBack() {
        // The full lifecycle round trip, stop and restart included, so onRestart and onStart run
        // as well as onResume.
        controller.pause().stop().restart().resume();
        // Brings the surface up again for the preview that is present after resuming, as the phone
        // would.
        Host.surfaceUp(activity);
    }

    @Test
    public void launchOpensTheBackCameraIntoThePreview() {
        launch();
        assertEquals(app.getString(R.string.tit_one_click), activity.getSupportActionBar().getTitle());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The save folder must exist right after launch, before any photo is taken.
        assertTrue(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.dir_save)).isDirectory());
        assertEquals(IconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Launch alone opens the camera and starts previewing; no frame is needed for this.
        assertTrue(Host.camera != null && shadowOf(Host.camera).isPreviewing());
        FrameLayout preview = (FrameLayout) activity.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof OneClickPhoto.Preview);
    }

    @Test
    public void firstFrameStoresTheSizesAndSavesAPhoto() throws InterruptedException {
        launch();
        Host.frame();
        // Three sizes, stored in ascending order here: res0 is 320x240 and res2 is 800x600, and
        // index 2, the largest, becomes the chosen size.
        assertEquals(3, config.getInt("numRes", 0));
        assertEquals("320x240", config.getString("res0", null));
        assertEquals("800x600", config.getString("res2", null));
        assertEquals(2, config.getInt("resolucion", -1));
        assertEquals("Res: 800x600\n" + app.getString(R.string.sonido_on), text(R.id.tv_res_sound));
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, Host.camera.getParameters().getFlashMode());
        String saved = config.getString("lastFoto", "");
        // The name is IMG- followed by eight digits, an underscore, six digits and .jpg.
        assertTrue(saved, new File(saved).getName().matches("IMG-\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.dir_save)), new File(saved).getName()).isFile());
        assertEquals(app.getString(R.string.guardado) + saved, text(R.id.tv_ruta));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + saved, scan.getDataString());
        View path = activity.findViewById(R.id.tv_ruta);
        // The background colour arrives only after the main looper runs, so the loop waits up to
        // 100 steps of 10 ms, about one second, idling the looper each time until the colour
        // appears.
        for (int i = 0; i < 100 && path.getBackground() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getResources().getColor(R.color.accent), ((ColorDrawable) path.getBackground()).getColor());
        // The surface changing again in the same resume asks for no second photo.
        Host.surfaceUp(activity);
        Host.frame();
        assertEquals(1, photos());
    }

    @Test
    public void sizesAreStoredWithTheWiderEndOfTheListChosen() {
        launch();
        Camera.Parameters parameters = Host.camera.getParameters();
        // A descending list, the reverse of the default order, shows that the largest size is
        // chosen whichever way the list runs.
        parameters.set("picture-size-values", "4160x3120,1920x1080,640x480");
        Host.camera.setParameters(parameters);
        Host.frame();
        assertEquals("4160x3120", config.getString("res0", null));
        // Index 0 here against index 2 in the ascending case: the chosen index follows wherever
        // the largest size sits.
        assertEquals(0, config.getInt("resolucion", -1));
    }

    @Test
    public void photoButtonTakesAnotherPhotoAtTheChosenSize() {
        launch();
        Host.frame();
        // The first photo leaves the picture width at 1280, which is none of the three stored
        // sizes; only the button's photo applies the chosen 800.
        assertEquals(1280, Host.camera.getParameters().getPictureSize().width);
        activity.findViewById(R.id.ib_foto).performClick();
        // The click's photo work waits on the paused executor, so it is run before the photos are
        // counted.
        Host.settle();
        assertEquals(2, photos());
        assertEquals(800, Host.camera.getParameters().getPictureSize().width);
        // The button is visible again once the photo is done.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_foto).getVisibility());
    }

    @Test
    public void flashMenuGoesRoundAutoOnOff() {
        launch();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO};
        int[] icons = {R.drawable.ic_flash_on, R.drawable.ic_flash_off, R.drawable.ic_flash_auto};
        // Starting from auto, each press moves the stored state on by one modulo 3: 1 is on, 2 is
        // off, then 0 is auto again.
        for (int i = 0; i < 3; i++) {
            menu(R.id.menu_flash);
            assertEquals((i + 1) % 3, config.getInt("flashStat", -1));
            assertEquals(modes[i], Host.camera.getParameters().getFlashMode());
            assertEquals(icons[i], shadowOf(toolbar.getMenu().findItem(R.id.menu_flash).getIcon()).getCreatedFromResId());
        }
    }

    @Test
    public void menuIsIgnoredWhileAPhotoIsTaken() {
        launch();
        // Setting the field directly stands for a photo in progress without timing a real capture.
        activity.capturing = true;
        menu(R.id.menu_flash);
        menu(R.id.menu_info);
        // -1 is the getInt default here, so this shows the flash preference was never written.
        assertEquals(-1, config.getInt("flashStat", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resolutionMenuChoosesASizeAndBackClosesTheList() {
        launch();
        Host.frame();
        View list = activity.findViewById(R.id.sv_res);
        RadioGroup sizes = (RadioGroup) activity.findViewById(R.id.rg_res);
        menu(R.id.menu_resolucion);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, sizes.getChildCount());
        // The radio buttons' ids are their indices, so checked id 2 is the current size.
        assertEquals(2, sizes.getCheckedRadioButtonId());
        ((RadioButton) sizes.getChildAt(0)).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, config.getInt("resolucion", -1));
        assertTrue(text(R.id.tv_res_sound).startsWith("Res: 320x240"));
        assertEquals(320, Host.camera.getParameters().getPictureSize().width);
        menu(R.id.menu_resolucion);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(0, sizes.getCheckedRadioButtonId());
        // Back while the list is open only closes the list; the activity stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(activity.isFinishing());
        menu(R.id.menu_resolucion);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void galleryMenuViewsTheLastPhoto() {
        launch();
        Host.frame();
        menu(R.id.menu_galeria);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + config.getString("lastFoto", "-"), view.getDataString());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void notificationMenuStopsAndStartsTheIconService() {
        launch();
        // Clears the start from launch, so the later check sees only the start the menu caused.
        shadowOf(app).clearStartedServices();
        menu(R.id.menu_notif);
        assertEquals(IconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.notif_off), ShadowToast.getTextOfLatestToast());
        assertFalse(config.getBoolean("notif", true));
        menu(R.id.menu_notif);
        assertEquals(IconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.notif_on), ShadowToast.getTextOfLatestToast());
        assertTrue(config.getBoolean("notif", false));
    }

    @Test
    public void soundMenuMutesTheShutter() {
        launch();
        menu(R.id.menu_sonido);
        assertEquals(app.getString(R.string.sonido_off), ShadowToast.getTextOfLatestToast());
        assertTrue(config.getBoolean("isMuted", false));
        assertTrue(text(R.id.tv_res_sound).endsWith(app.getString(R.string.sonido_off)));
        // Muting takes effect on the next photo, so a frame is needed before the shutter sound is
        // checked.
        Host.frame();
        assertFalse(shadowOf(Host.camera).isShutterSoundEnabled());
        menu(R.id.menu_sonido);
        assertEquals(app.getString(R.string.sonido_on), ShadowToast.getTextOfLatestToast());
        assertFalse(config.getBoolean("isMuted", true));
    }

    @Test
    public void aboutMenuOpensAbout() {
        launch();
        menu(R.id.menu_info);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        FrameLayout content = (FrameLayout) screen.findViewById(android.R.id.content);
        TextView line = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals(app.getString(R.string.about_text), line.getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "es.com.brarivex.oneclickphoto")
    public void returningShowsAnInterstitialOncePerFiveMinutes() {
        launch();
        Host.frame();
        menu(R.id.menu_info);
        awayAndBack();
        // One interstitial, logged by the ad class on the return from About.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        Host.frame();
        // The frame after returning leaves the count at one, so coming back takes no new photo.
        assertEquals(1, photos());
        menu(R.id.menu_galeria);
        awayAndBack();
        Host.frame();
        // Within five minutes, the return from the gallery shows no second ad.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals(1, photos());
        // Six minutes is past the five-minute gap, so the next return shows a second ad.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(6));
        menu(R.id.menu_info);
        awayAndBack();
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
        Host.frame();
        assertEquals(1, photos());
    }

    @Test
    public void previewAndPhotoFollowTheOrientation() {
        launch();
        // A display orientation of 90 matches the camera's mount angle of 90 set in Host.phone for
        // a portrait screen.
        assertEquals(90, shadowOf(Host.camera).getDisplayOrientation());
        // 130 lies nearer 90 than 180; adding the camera's mount of 90 to that 90 gives the
        // asserted 180.
        activity.orientationListener.onOrientationChanged(130);
        Host.frame();
        assertEquals(180, Host.camera.getParameters().getInt("rotation"));
    }

    @Test
    public void noCameraShowsAnErrorAndCloses() {
        // Every open now throws, as on a phone without a camera.
        Host.cameraPresent = false;
        // Only create runs, because the error closes the activity there.
        OneClickPhoto withoutCamera = Robolectric.buildActivity(OneClickPhoto.class).create().get();
        assertEquals(app.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        assertTrue(withoutCamera.isFinishing());
        // Another app holds the camera when the user comes back: no preview is built without it.
        Host.cameraPresent = true;
        launch();
        // cameraPresent changes between pause and resume, so the camera is missing only when it is
        // reopened.
        controller.pause();
        Host.cameraPresent = false;
        controller.resume();
        assertTrue(activity.isFinishing());
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildCount());
    }
}
