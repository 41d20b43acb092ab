package com.pridadex.midi_preset_saver;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Main activity for the Budo Android app.
 * Initializes the native code and sets up the OpenGL ES view.
 */
public class BudoActivity extends Activity {

    private static final String TAG = "Budo";

    static {
        // Must load before any native method in this class or in BudoView can be called.
        System.loadLibrary("budo");
    }

    // Singleton instance for orientation and screen control
    private static BudoActivity sInstance;
    
    private BudoView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static hooks called from native code act on this instance; it is never cleared, so they
        // can still reach a destroyed activity.
        sInstance = this;

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Runs before setContentView because FEATURE_NO_TITLE only takes effect if requested
        // before content is set.
        enterFullscreen();

        // Initialize native code with asset manager
        AssetManager assetManager = getAssets();
        // Native state must exist before the view is created, since the view's renderer calls into
        // native code.
        nativeInit(assetManager, getFilesDir().getAbsolutePath());

        // Create and set the GL surface view
        mView = new BudoView(this);
        setContentView(mView);

        Log.i(TAG, "Activity created");
    }

    private void enterFullscreen() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        // The legacy flags are applied on every API level; on API 30+ the insets controller below
        // is used as well.
        applyFullscreenWindowFlags(window);

        // Android 11+ (API 30+): Use Window Insets Controller to hide system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Posted because getWindowInsetsController can return null until the decor view is
            // attached.
            decorView.post(() -> {
                WindowInsetsController insetsController = decorView.getWindowInsetsController();
                if (insetsController != null) {
                    insetsController.hide(
                        WindowInsets.Type.statusBars() |
                        WindowInsets.Type.navigationBars()
                    );
                    // Bars reappear briefly on swipe and then hide again, rather than staying
                    // visible.
                    insetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    );
                }
            });
        }
    }

    private void applyFullscreenWindowFlags(Window window) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Deprecated system UI visibility flags
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mView != null) {
            mView.onPause();
        }
        // The GL view is paused before native code is told about the pause.
        nativePause();
    }

    @Override
    protected void onDestroy() {
        // Native teardown runs before super.onDestroy while the activity is still intact.
        nativeDestroy();
        super.onDestroy();
    }

    /**
     * Get the application path for file operations.
     */
    public static String getAppPath() {
        return "app";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 must match the request code used wherever the file permission is requested.
        if (requestCode == 1001) {
            // An empty result array, as seen when a request is cancelled, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            nativeOnFilePermissionResult(granted);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ the permission is checked again on every resume because the user grants
            // it in system settings and then returns; only a grant is reported, never a denial.
            if (Environment.isExternalStorageManager()) {
                nativeOnFilePermissionResult(true);
            }
        }
        
        // Native resume comes after the view resumes and after any permission update.
        nativeResume();
    }

    /**
     * Set the device orientation.
     * @param orientation "portrait" or "landscape"; anything else leaves it unspecified
     */
    public static void setOrientation(String orientation) {
        if (sInstance == null) {
            return;
        }

        final int requestedOrientation;
        if ("portrait".equals(orientation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(orientation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        // setRequestedOrientation has to run on the UI thread; these static methods can be called
        // from any thread, including native ones.
        sInstance.runOnUiThread(() -> {
            sInstance.setRequestedOrientation(requestedOrientation);
        });
    }

    /**
     * Set whether to keep the screen on while the activity is visible.
     * Adds or clears the FLAG_KEEP_SCREEN_ON window flag.
     */
    public static void setKeepScreenOn(boolean enabled) {
        if (sInstance == null) {
            return;
        }

        sInstance.runOnUiThread(() -> {
            Window window = sInstance.getWindow();
            // The window can be gone if the activity is finishing by the time the posted task
            // runs.
            if (window == null) {
                return;
            }

            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Initialize the native library.
     * @param assetManager Android AssetManager for file access
     * @param filesDir The app's internal files directory
     */
    private native void nativeInit(AssetManager assetManager, String filesDir);

    /**
     * Notify native code of file permission result.
     */
    private native void nativeOnFilePermissionResult(boolean granted);

    /**
     * Notify native code that the activity is resuming.
     */
    private native void nativeResume();

    /**
     * Notify native code that the activity is pausing.
     */
    private native void nativePause();

    /**
     * Notify native code that the activity is being destroyed.
     */
    private native void nativeDestroy();
}
