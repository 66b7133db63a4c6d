/*
 * Checks the permission flow when the user has not granted camera and storage: OneClickPhoto
 * closes and starts PermisosGestion, which requests both under code 200. The result is then fed in
 * by hand through onRequestPermissionsResult, since Robolectric records requests but never answers
 * them. One denial shows a dialog whose button closes the screen; two grants reopen OneClickPhoto.
 */
package es.com.brarivex.oneclickphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermisosGestionTest {
    /**
     * Order matters, because assertArrayEquals compares the requested array element by element.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void phone() {
        Host.phone(false);
    }

    /** OneClickPhoto without the permissions hands over to PermisosGestion, which asks for both. */
    private PermisosGestion askedFromOneClickPhoto() {
        // Calling create alone is enough, since the activity finishes there when the permissions
        // are missing.
        OneClickPhoto photo = Robolectric.buildActivity(OneClickPhoto.class).create().get();
        assertTrue(photo.isFinishing());
        Intent next = shadowOf(photo).getNextStartedActivity();
        assertEquals(PermisosGestion.class.getName(), next.getComponent().getClassName());
        PermisosGestion screen = Robolectric.buildActivity(PermisosGestion.class, next).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(BOTH, request.requestedPermissions);
        return screen;
    }

    @Test
    public void deniedShowsTheDialogWhoseButtonCloses() {
        PermisosGestion screen = askedFromOneClickPhoto();
        // 0 and -1 are the values of PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, so
        // denying storage alone is enough to bring up the dialog.
        screen.onRequestPermissionsResult(200, BOTH, new int[]{0, -1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button cerrar = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.cerrar), cerrar.getText().toString());
        cerrar.performClick();
        // AlertDialog delivers the button's click through a handler message, so the main looper
        // must run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void grantedReopensOneClickPhoto() {
        PermisosGestion screen = askedFromOneClickPhoto();
        screen.onRequestPermissionsResult(200, BOTH, new int[]{0, 0});
        assertEquals(OneClickPhoto.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
