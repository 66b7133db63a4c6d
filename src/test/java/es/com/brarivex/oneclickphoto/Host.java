/*
 * Sets up a simulated phone for OneClickPhoto's Robolectric tests and drives the events a real
 * device would send. phone() must run first in each test: it resets the shared static camera
 * state, registers camera 0 and moves AsyncTask onto a paused executor. launch() then builds the
 * activity and brings up its preview surface. frame() feeds one preview frame to the opened
 * camera, and settle() then runs the background work and after it the main looper.
 */
package es.com.brarivex.oneclickphoto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * The phone's part for OneClickPhoto under Robolectric: a back camera mounted at 90 degrees, the
 * two permissions, the preview surface coming up, the camera's frames and the background threads
 * that AsyncTask runs on. robolectric.properties installs the two shadows below.
 */
public class Host {
    /**
     * The last camera opened through Device. It is null until the app opens one, and frame() needs
     * it set.
     */
    static Camera camera;
    /**
     * When false, every open call throws, as on a phone with no camera or with its camera held
     * elsewhere.
     */
    static boolean cameraPresent;
    /**
     * Holds AsyncTask work until settle() runs it, so a test can see state both before and after
     * the background step.
     */
    static PausedExecutorService background;

    /** Robolectric's camera, keeping the one that the app opened, or none on a phone without. */
    @Implements(Camera.class)
    public static class Device extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Delegates to open(0), so both overloads record the camera and honour cameraPresent.
            return open(0);
        }

        @Implementation
        protected static Camera open(int cameraId) {
            if (!cameraPresent) throw new RuntimeException("no camera");
            return camera = ShadowCamera.open(cameraId);
        }
    }

    /** A preview surface that exists, as a phone's does; Robolectric's holder has none. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * One holder per view, so the callbacks the app registers stay on the same holder that
         * surfaceUp later drives.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A phone with a back camera, on which the user has granted both permissions or not. */
    static void phone(boolean granted) {
        camera = null;
        cameraPresent = true;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh executor for each test, so work queued in an earlier test never runs here.
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Launches OneClickPhoto as the launcher does and brings its preview surface up. */
    static ActivityController<OneClickPhoto> launch() {
        ActivityController<OneClickPhoto> controller = Robolectric.buildActivity(OneClickPhoto.class).setup();
        surfaceUp(controller.get());
        return controller;
    }

    /** The preview that OneClickPhoto added gets its surface, created and sized. */
    static void surfaceUp(OneClickPhoto activity) {
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.camera_preview);
        // Takes the last child, so after a resume the most recently added preview is the one that
        // gets driven.
        SurfaceView preview = (SurfaceView) container.getChildAt(container.getChildCount() - 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder();
        // Copies the callbacks first, because a callback that adds or removes callbacks while it
        // runs would break iteration over the live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        // 480 by 640 is a portrait-shaped surface, which fits the portrait orientation the tests
        // assert.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
    }

    /**
     * The camera delivers a preview frame to the one-shot callback, which it then drops; the
     * background work and the UI thread run.
     */
    static void frame() {
        // The frame data is empty because the tests only need the callback to fire.
        shadowOf(camera).invokePreviewCallback(new byte[0]);
        // A one-shot callback fires once; without clearing it, a second frame() would reach the
        // same callback again.
        camera.setOneShotPreviewCallback(null);
        settle();
    }

    static void settle() {
        // Background work runs first and the main looper after it, so results posted back from
        // AsyncTask are handled before the test asserts.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
