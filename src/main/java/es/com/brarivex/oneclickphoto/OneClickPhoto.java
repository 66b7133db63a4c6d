/*
 * Camera screen that takes a photo by itself. When a preview surface appears after the camera is
 * opened, the first preview frame triggers a capture, and the shutter button takes more. onResume
 * opens the camera and attaches a Preview, whose surface callbacks start the preview and register
 * a one-shot frame callback. That callback applies flash, rotation, picture size and shutter sound
 * from fields loaded from the "config" preferences, then calls takePicture. The picture callback
 * restarts the preview and hands the JPEG bytes to a background task, which writes them to
 * external storage, records the path and blinks it on screen. The shared flags
 * canSetPreviewCallback, skipNextPreview, launchingExternal and capturing decide whether a frame
 * captures, whether the camera reopens after another screen, and whether menu actions run.
 */
package es.com.brarivex.oneclickphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import es.com.brarivex.oneclickphoto.servicios.IconService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OneClickPhoto extends AppCompatActivity {

    /**
     * Mirrors the "notif" preference. The notification menu item flips both together and starts or
     * stops IconService to match.
     */
    private boolean notificationsEnabled;
    private SharedPreferences prefs;
    private ImageButton photoButton;
    private TextView photoStatusText;
    private ScrollView resolutionScroll;
    private TextView pathText;
    private TextView resSoundText;
    /**
     * Index into the camera's getSupportedPictureSizes list. The same index also keys the saved
     * "res<i>" label, so the stored labels must keep the camera's list order.
     */
    private int selectedResolution;
    /**
     * Mirrors "isMuted". When true, setShutterSound(true) turns the shutter sound off before each
     * capture.
     */
    private boolean muted;
    /**
     * Null after releaseCamera or after a failed openCamera. onResume opens it again when it is
     * null.
     */
    private Camera camera;
    private Preview preview;
    private FrameLayout previewContainer;
    private int flashMode = 0; //0 Auto - 1 flash siempre - 2 Sin flash
    private int[] flashIcons = {R.drawable.ic_flash_auto, R.drawable.ic_flash_on, R.drawable.ic_flash_off};
    /**
     * Set just before the gallery or about screen starts. While it is true, onResume leaves the
     * camera closed. It is cleared in onResume when no ad is shown, or when the interstitial ad
     * closes.
     */
    private boolean launchingExternal = false;
    /**
     * On API levels up to ICE_CREAM_SANDWICH the preview is stopped around setDisplayOrientation
     * and then started again. Later levels set the orientation directly while the preview runs.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        int result = calculateDisplayOrientation(activity, cameraId, camera);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            camera.stopPreview();
            camera.setDisplayOrientation(result);
            camera.startPreview();
        } else
            camera.setDisplayOrientation(result);
    }
    /**
     * Asks the media scanner to index the new file, so gallery apps can list the photo.
     */
    private void scanFile(File file) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(file));
        sendBroadcast(scanFileIntent);
    }
    /**
     * Each save helper writes one key to the private "config" preferences with commit(), which
     * writes synchronously. savePhoto calls the string variant from its background thread.
     */
    private void savePreferenceInt(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }
    private void savePreferenceString(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }
    private void savePreferenceBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    /**
     * Last device tilt in degrees from orientationListener. It may be
     * OrientationEventListener.ORIENTATION_UNKNOWN (-1), which setCameraRotation rounds to 0: (-1
     * + 45) / 90 * 90 = 0.
     */
    private int orientation=0;
    /**
     * Created only after the first photo is saved, so onResume sees null until then.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * True until the first preview frame of this activity instance. That frame is where the
     * supported sizes get saved if none are stored yet.
     */
    private boolean firstFrame = true;
    /**
     * Cleared by the first preview frame, so later surfaceChanged calls do not register another
     * capture. onPause sets it again, so the Preview built on the next resume arms one more
     * capture.
     */
    private boolean canSetPreviewCallback = true;
    /**
     * When true, the next one-shot frame only clears this flag instead of taking a picture.
     * Returning from the gallery, the about screen or an ad sets it.
     */
    private boolean skipNextPreview = false;
    /**
     * Allows at most one ad per window. onResume shows an ad only while this is 0, and resets it
     * once five minutes have passed.
     */
    private int adShownCount = 0;
    /**
     * Start of the current ad window. It is set in onCreate and at each reset, not when an ad is
     * shown.
     */
    private long lastAdTime = 0;

    /**
     * Stores the supported picture sizes as "res0", "res1" and so on, plus their count in
     * "numRes". It picks the end of the list with the wider size as the default, then on the UI
     * thread makes that the current selection. It is an inner class, so it writes the activity's
     * selectedResolution directly.
     */
    public class ResolutionSaveTask extends AsyncTask<Void, Void, Void> {
        Context context;
        List<Size> sizes;
        int selectedIndex;

        public ResolutionSaveTask(Context context, List<Size> sizes) {
            this.context = context;
            this.sizes = sizes;
        }

        protected Void saveResolutions(Void... v) {
            SharedPreferences.Editor editor = context.getSharedPreferences("config", MODE_PRIVATE).edit();
            int i = 0;
            for (Size s : sizes) {
                // Labels are "WxH", for example 1920x1080. Their order follows the camera list,
                // which setPictureSize later indexes directly.
                editor.putString("res" + i++, s.width + "x" + s.height);
            }
            // Only the two ends of the list are compared. A list running from 4160x3120 down to
            // 320x240 makes index 0 the default, and the reverse order makes the last index the
            // default. Equal widths also choose the last index.
            if (sizes.get(0).width > sizes.get(sizes.size() - 1).width) {
                editor.putInt("resolucion", 0);
                selectedIndex = 0;
            } else {
                editor.putInt("resolucion", sizes.size() - 1);
                selectedIndex = sizes.size() - 1;
            }
            // A nonzero numRes marks that the list exists. previewCallback and showResolutionList
            // both test it.
            editor.putInt("numRes", sizes.size());
            editor.commit();
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute, so it can change the activity's fields and
         * views.
         */
        protected void onResolutionsSaved(Void v) {
            super.onPostExecute(v);
            selectedResolution = selectedIndex;
            updateResolutionText();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return saveResolutions(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onResolutionsSaved(aVoid);
        }
    }

    /**
     * True from takePicture until the picture callback runs. While it is true, every menu action
     * in onOptionsItemSelected does nothing.
     */
    boolean capturing = false;
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };
    /**
     * The camera stops its preview after takePicture, so it is started again here. The bytes go to
     * PhotoSaveTask so the file write stays off the UI thread, and the button comes back at once.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            new PhotoSaveTask().execute(data);
            startPreview();
            photoButton.setVisibility(View.VISIBLE);
            capturing = false;
        }
    };
    /**
     * Registered as a one-shot callback from surfaceChanged, so it runs once per registration, on
     * the first frame after the preview starts.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            canSetPreviewCallback = false;
            if (firstFrame) {
                // On a first run no sizes are stored yet, and the task saves them in the
                // background. setPictureSize below runs only once numRes is nonzero, so a capture
                // before that keeps the camera's current picture size.
                if (prefs.getInt("numRes", 0) == 0) {
                    Camera.Parameters parameters = OneClickPhoto.this.camera.getParameters();
                    new ResolutionSaveTask(getApplicationContext(), parameters.getSupportedPictureSizes()).execute();
                }
                firstFrame = false;
            }
            // Same setup as the shutter button: status shown, button hidden, then flash, rotation,
            // size and sound are applied just before takePicture.
            if (!skipNextPreview) {
                photoStatusText.setVisibility(View.VISIBLE);
                photoButton.setVisibility(View.INVISIBLE);
                setFlashMode(flashMode);
                setCameraRotation(orientation);
                if (prefs.getInt("numRes", 0) != 0) {
                    setPictureSize(selectedResolution);
                }
                if (muted) {
                    setShutterSound(true);
                } else {
                    setShutterSound(false);
                }
                capturing = true;
                camera.takePicture(shutterCallback, null, pictureCallback);
            } else {
                skipNextPreview = false;
            }
        }
    };
    /**
     * Camera.enableShutterSound exists from JELLY_BEAN_MR1 on, so below that level nothing is
     * called. Exceptions are ignored, so the capture goes ahead with whatever sound setting the
     * camera already has.
     */
    private void setShutterSound(boolean mute) {
        if (mute) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    camera.enableShutterSound(false);
                } catch (Exception e) {
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    camera.enableShutterSound(true);
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Rounds the tilt to the nearest multiple of 90 and adds the mounting angle of camera 0 to set
     * the JPEG rotation. Example: mounting 90 with the device at 320 degrees gives (320 + 45) / 90
     * * 90 = 360, then (90 + 360) % 360 = 90. At 100 degrees the tilt rounds to 90 and the
     * rotation is 180.
     */
    private void setCameraRotation(int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        orientation = ((orientation + 45) / 90 * 90);
        int rotation;
        rotation = (info.orientation + orientation) % 360;
        Camera.Parameters params = camera.getParameters();
        params.setRotation(rotation);
        camera.setParameters(params);
    }
    /**
     * Any value other than 0 or 1 falls through to off. The parameters are read, changed and
     * written back, so every other camera setting is kept.
     */
    private void setFlashMode(int fMode) {
        Camera.Parameters params = camera.getParameters();
        switch (fMode) {
            case 0:
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;
            case 1:
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;
            default:
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
        }
        camera.setParameters(params);
    }
    /**
     * index must be valid for getSupportedPictureSizes. It comes from selectedResolution, and the
     * saved labels were built from this same list in the same order.
     */
    private void setPictureSize(int index) {
        Camera.Parameters params = camera.getParameters();
        List<Size> sizes = params.getSupportedPictureSizes();

        params.setPictureSize(sizes.get(index).width, sizes.get(index).height);
        camera.setParameters(params);
    }
    /**
     * Also removes the Preview as callback from its holder, so surface events no longer reach a
     * released camera. onPause then removes the view itself.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (preview != null) {
            preview.getHolder().removeCallback(preview);
        }
    }
    /**
     * Camera.open() returns null when there is no back-facing camera, so camera 0 is tried next.
     * If that throws, a toast is shown, the activity finishes and null is returned, so callers
     * must check for null.
     */
    private Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        if (c == null) {
            try {
                c = Camera.open(0);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.camera_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        return c;
    }
    /**
     * Only stores the degrees into orientation. It is enabled in onResume and disabled in onPause,
     * each time only when the device can detect orientation.
     */
    OrientationEventListener orientationListener;
    /**
     * Tick counter that startPhotoBlink shares across its timer runs.
     */
    private int blinkCount = 0;
    private void startIconService() {
        startService(new Intent(OneClickPhoto.this, IconService.class));
    }
    private void stopIconService() {
        stopService(new Intent(OneClickPhoto.this, IconService.class));
    }
    private void startPreview() {
        camera.startPreview();
    }
    /**
     * Looks the label up under the "res<i>" key for selectedResolution, and shows an empty label
     * when none is stored yet. The sound line appears only on API levels where the shutter sound
     * can be switched.
     */
    private void updateResolutionText() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            resSoundText.setText("Res: " + prefs.getString("res" + selectedResolution, "") + "\n" + (muted ? getString(R.string.sonido_off) : getString(R.string.sonido_on)));
        } else {
            resSoundText.setText("Res: " + prefs.getString("res" + selectedResolution, ""));
        }
    }
    /**
     * Builds the radio list only the first time, while the group is empty, from numRes and the
     * saved labels. With no saved sizes the scroll view opens empty. Each button's id and tag are
     * both its size index.
     */
    private void showResolutionList() {
        selectedResolution = prefs.getInt("resolucion", 0);
        resolutionScroll.setVisibility(View.VISIBLE);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_res);

        if (radioGroup.getChildCount() == 0) {
            int numRes = prefs.getInt("numRes", 0);
            if (numRes > 0) {
                RadioButton[] radioButton = new RadioButton[numRes];
                for (int i = 0; i < numRes; i++) {
                    radioButton[i] = new RadioButton(getApplicationContext());
                    radioButton[i].setText(prefs.getString("res" + i, ""));
                    radioButton[i].setId(i);
                    radioButton[i].setTag(i);
                    radioButton[i].setTextColor(getResources().getColor(R.color.blanco));
                    // The saved size is checked before the listener is attached, so preselecting
                    // it does not fire a save.
                    if (selectedResolution == i)
                        radioButton[i].setChecked(true);
                    radioGroup.addView(radioButton[i]);
                }
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Choosing a size closes the list, stores the index, refreshes the label
                        // and applies the size to the open camera at once.
                        resolutionScroll.setVisibility(View.GONE);
                        RadioButton rb = (RadioButton) findViewById(checkedId);
                        selectedResolution = (int) rb.getTag();
                        savePreferenceInt("resolucion", selectedResolution);
                        updateResolutionText();
                        setPictureSize(selectedResolution);
                    }
                });
            }
        }
    }
    /**
     * Flashes the path label every 150 ms. The timer thread posts to a Handler made on the calling
     * thread, which is the UI thread here because savePhoto calls this through runOnUiThread. Even
     * counts use the accent color and odd counts primaryDark. The tick that sees a count above 8
     * cancels the timer and resets the count. A blink starting at 0 therefore runs ten ticks, ends
     * on primaryDark and leaves blinkCount at 1.
     */
    private void startPhotoBlink() {
        final Timer timer = new Timer();
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (blinkCount % 2 == 0)
                        pathText.setBackgroundColor(getResources().getColor(R.color.accent));
                    else
                        pathText.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    if (blinkCount > 8) {
                        timer.cancel();
                        blinkCount = 0;
                    }
                    blinkCount++;
                } catch (Exception e) {

                }
            }
        };

        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                handler.post(r);
            }
        }, 0, 150);
    }
    /**
     * Called after each saved photo. It replaces interstitialAd with a new instance and loads it
     * with a request that marks the emulator and a fixed set of device IDs as test devices. When
     * the ad closes, the listener loads the same request again, so an ad is ready for the next
     * return.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getApplicationContext());

        interstitialAd.setAdUnitId(getString(R.string.id_intersticial));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .addTestDevice("0DED1DC59BCC331D9D5444C8C78F81FA")
            .addTestDevice("9F2DD7C995A1CB7F2D52E65CB5FE1DE1")
            .addTestDevice("FE701BB94244F146478AE1A3CA8E9D87")
            .addTestDevice("14A83AC9B59A0C41506941F36FCFF090")
            .addTestDevice("FB9BA2EF40DA71899A5FEF5D51E1A03D")
            .addTestDevice("387305D1A6DD53FF33D300D566AB1072")
            .addTestDevice("7981F40137D62450594708811F2232F5")
            .addTestDevice("7C1A5B57DF8EA86692600DC2D2D1C4DB")
            .addTestDevice("B9BF4D71BFB16709513909A51FC04E4F");
        final AdRequest adRequest = adRequestBuilder.build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Clearing launchingExternal lets onResume reopen the camera. Arming
                // skipNextPreview stops the next one-shot frame from taking a photo.
                launchingExternal = false;
                skipNextPreview = true;
                interstitialAd.loadAd(adRequest);
            }
        });
    }
    /**
     * Writes the JPEG bytes to a timestamped file in the save folder on external storage. It
     * returns "" on success and null on a file or write error. onPhotoSaved shows the error text
     * for null and loads a new interstitial ad in both cases.
     */
    private class PhotoSaveTask extends AsyncTask<byte[], Void, String> {

        protected String savePhoto(byte[]... data) {
            FileOutputStream outStream = null;
            try {
                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.dir_save));
                // mkdirs also creates any missing parent folders. onCreate does the same step at
                // startup.
                if (!path.exists()) {
                    path.mkdirs();
                }
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String fileName = "IMG-" + timeStampFormat.format(new Date()) + ".jpg";

                final File photoFile = new File(path, fileName);
                // Posted to the UI thread because this method runs in the background. The path
                // appears before the bytes are written; onPhotoSaved replaces it if they are not.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pathText.setText(getString(R.string.guardado) + String.valueOf(photoFile));
                        photoStatusText.setVisibility(View.INVISIBLE);
                        startPhotoBlink();
                        updateResolutionText();
                    }
                });
                outStream = new FileOutputStream(photoFile);
                outStream.write(data[0]);
                outStream.flush();
                outStream.close();
                // lastFoto is the file the gallery menu item opens. It is written only after the
                // bytes have been saved.
                savePreferenceString("lastFoto", photoFile.getAbsolutePath());
                scanFile(photoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closes the stream when write or flush threw before the close in the try. After a
                // successful close, a second close has no effect, as the Closeable contract
                // states.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return "";
        }

        /**
         * Runs on the UI thread, after the background write has finished.
         */
        protected void onPhotoSaved(String result) {
            if (result == null) pathText.setText(getString(R.string.error_guardado));
            loadInterstitialAd();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(byte[]... data) {
            return savePhoto(data);
        }

        @Override
        protected void onPostExecute(String s) {
            onPhotoSaved(s);
        }
    }
    /**
     * The camera is fixed at construction. onPause drops the Preview, so onResume pairs a new one
     * with the current camera, when it opened.
     */
    public class Preview extends SurfaceView implements SurfaceHolder.Callback {
        private Activity activity;
        private Camera camera;
        private SurfaceHolder holder;

        public Preview(Context context, Camera camera, Activity activity) {
            super(context);
            this.activity = activity;
            this.camera = camera;
            holder = getHolder();
            holder.addCallback(this);
            // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored from API 11 on, where the type
            // is set automatically. Older devices need it for a camera preview surface.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (this.holder.getSurface() != null) {
                try {
                    setCameraDisplayOrientation(activity, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
                } catch (Exception e) {

                }
                if (canSetPreviewCallback) camera.setOneShotPreviewCallback(previewCallback);
            }
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
            }
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    }
    /**
     * Returns the clockwise degrees for setDisplayOrientation from the camera's mounting angle and
     * the current display rotation. For a back camera mounted at 90 with the display at
     * ROTATION_90: (90 - 90 + 360) % 360 = 0. For a front camera at 270 with ROTATION_0: (270 + 0)
     * % 360 = 270, then (360 - 270) % 360 = 90, which accounts for the mirrored front preview.
     */
    public static int calculateDisplayOrientation(Activity activity,
                                                  int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
    public void showToast(String toastText) {
        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }
    /**
     * Returns 0 when the device's natural orientation is landscape, meaning rotation 0 or 180 in a
     * landscape configuration, or 90 or 270 in portrait. Otherwise it returns 1. onCreate locks
     * the screen to that natural orientation.
     */
    public int getDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBackPressed() {
        if (resolutionScroll.getVisibility() == View.VISIBLE) {
            resolutionScroll.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            // Locks the display rotation to the natural orientation. orientationListener still
            // tracks device tilt for the JPEG rotation.
            if (getDefaultOrientation() == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        setContentView(R.layout.activity_one_click_photo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.tit_one_click));
        prefs = getSharedPreferences("config", MODE_PRIVATE);
        flashMode = prefs.getInt("flashStat", 0);
        notificationsEnabled = prefs.getBoolean("notif", true);
        muted = prefs.getBoolean("isMuted", false);
        selectedResolution = prefs.getInt("resolucion", 0);
        // The first ad window starts when the activity is created.
        lastAdTime = System.currentTimeMillis();
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.dir_save));
        if (!path.exists()) {
            path.mkdirs();
        }
        resSoundText = (TextView) findViewById(R.id.tv_res_sound);
        photoStatusText = (TextView) findViewById(R.id.tv_haciendo_foto);
        pathText = (TextView) findViewById(R.id.tv_ruta);
        resolutionScroll = (ScrollView) findViewById(R.id.sv_res);
        photoButton = (ImageButton) findViewById(R.id.ib_foto);
        if (notificationsEnabled) {
            startIconService();
        }
        // Manual capture applies the same settings as the automatic one in previewCallback. It
        // always sets the picture size, using whatever index selectedResolution holds.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoButton.setVisibility(View.INVISIBLE);
                if (muted) {
                    setShutterSound(true);
                } else {
                    setShutterSound(false);
                }
                photoStatusText.setVisibility(View.VISIBLE);
                setFlashMode(flashMode);
                setPictureSize(selectedResolution);
                setCameraRotation(orientation);
                capturing = true;
                camera.takePicture(shutterCallback, null, pictureCallback);
            }
        });
        orientationListener = new OrientationEventListener (this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged (int degrees) {
                orientation = degrees;
            }
        };
        // May return null and finish the activity when no camera opens. onResume then skips
        // building the Preview.
        camera = openCamera();
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        }else{
            startActivity(new Intent(getApplicationContext(), PermisosGestion.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // flashIcons is indexed by flashMode, so the stored flashStat has to be 0, 1 or 2.
        menu.findItem(R.id.menu_flash).setIcon(flashIcons[flashMode]);
        // The sound toggle is hidden below JELLY_BEAN_MR1, the level where enableShutterSound
        // first exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            menu.findItem(R.id.menu_sonido).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            releaseCamera();
            camera = null;
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_flash:
                if (!capturing) {
                    flashMode++;
                    // After 2 the mode wraps back to 0. The icon, the stored flashStat and the
                    // camera parameters are all updated together.
                    if (flashMode > 2)
                        flashMode = 0;
                    item.setIcon(flashIcons[flashMode]);
                    savePreferenceInt("flashStat", flashMode);
                    setFlashMode(flashMode);
                }
                break;
            case R.id.menu_resolucion:
                if (!capturing) {
                    if (resolutionScroll.getVisibility() != View.VISIBLE) {
                        showResolutionList();
                    } else
                        resolutionScroll.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.menu_galeria:
                if (!capturing) {
                    // Marks the launch, so on return onResume keeps the camera closed and handles
                    // the ad and the skipped capture.
                    launchingExternal = true;
                    Intent galleryIntent = new Intent();
                    galleryIntent.setAction(Intent.ACTION_VIEW);
                    galleryIntent.setDataAndType(Uri.parse("file://" + prefs.getString("lastFoto", "")), "image/*");
                    // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
                    galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(galleryIntent);
                }
                break;
            case R.id.menu_notif:
                if (!capturing) {
                    if (notificationsEnabled) {
                        stopIconService();
                        showToast(getString(R.string.notif_off));
                        savePreferenceBoolean("notif", false);
                        notificationsEnabled = false;
                    } else {
                        startIconService();
                        showToast(getString(R.string.notif_on));
                        savePreferenceBoolean("notif", true);
                        notificationsEnabled = true;
                    }
                }
                break;
            case R.id.menu_sonido:
                // Only flips the flag, the preference and the label. The camera gets the new sound
                // setting at the next capture.
                if (!capturing) {
                    if (muted) {
                        showToast(getString(R.string.sonido_on));
                        muted = false;
                        savePreferenceBoolean("isMuted", false);
                    } else {
                        showToast(getString(R.string.sonido_off));
                        muted = true;
                        savePreferenceBoolean("isMuted", true);
                    }
                    updateResolutionText();
                }
                break;
            case R.id.menu_info:
                if (!capturing) {
                    launchingExternal = true;
                    Intent aboutIntent = new Intent(getApplicationContext(), About.class);
                    startActivity(aboutIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Arms the automatic capture again for the Preview that the next onResume builds.
        canSetPreviewCallback = true;
        releaseCamera();
        // Dropping the Preview makes onResume build a new one. Its new surface drives the next
        // surfaceChanged and therefore the next capture.
        previewContainer.removeView(preview);
        preview = null;
        if (orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Controla la cantidad de posibles anuncios que se muestran generando uno nuevo o activando otro al cabo de 5 mins.
        if (adShownCount == 1 && (System.currentTimeMillis() - lastAdTime) > 300000) {
            adShownCount = 0;
            lastAdTime = System.currentTimeMillis();
        }
        // On return from the gallery or about screen, the interstitial is shown if one is loaded
        // and none was shown in this window. Otherwise only the next automatic capture is skipped.
        // While the ad shows, launchingExternal stays true and the camera stays closed until
        // onAdClosed clears it.
        if (launchingExternal && interstitialAd != null) {
            if (interstitialAd.isLoaded() && adShownCount < 1) {
                adShownCount++;
                interstitialAd.show();
            } else {
                launchingExternal = false;
                skipNextPreview = true;
            }
        }
        // camera is still open here only when onPause has not run since onCreate opened it, as on
        // the first resume.
        if (!launchingExternal) {
            if (camera == null)
                camera = openCamera();
            if (preview == null && camera != null) {
                preview = new Preview(getApplicationContext(), camera, this);
                previewContainer.addView(preview);
            }
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
