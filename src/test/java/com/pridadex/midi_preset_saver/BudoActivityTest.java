/*
 * Launches BudoActivity in Robolectric and checks what native code is told, read back from the log
 * lines tagged "budo". It checks that the content is a full-screen BudoView and that lifecycle
 * calls are forwarded in order. It also checks the static hooks that change orientation and the
 * keep-screen-on flag through the main looper, and how storage permission results and the app-op
 * state reach native code.
 */
package com.pridadex.midi_preset_saver;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BudoActivityTest {

    @Test
    public void launchesFullScreenAndForwardsLifecycleToNative() {
        // setup runs create, start and resume, which give the init, permission and resume lines at
        // the head of the expected log.
        ActivityController<BudoActivity> controller = Host.launch();
        BudoActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof BudoView);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.getActionBar());
        assertEquals("MIDI Preset Saver", activity.getString(R.string.app_name));

        // Stop forwards nothing, so the expected log goes straight from the second pause to
        // destroy.
        controller.pause().resume().pause().stop().destroy();

        // Each resume follows a granted report, since the storage app op is allowed unless a test
        // sets it otherwise; init carries the files directory's absolute path.
        assertEquals(List.of(
                "init " + activity.getFilesDir().getAbsolutePath(),
                "file permission granted", "resume",
                "pause",
                "file permission granted", "resume",
                "pause",
                "destroy"), Host.nativeLog());
    }

    @Test
    public void nativeHooksSetOrientationAndKeepScreenOn() {
        BudoActivity activity = Host.launch().get();

        BudoActivity.setOrientation("portrait");
        // The hooks post their change to the main looper, so idling it makes the change visible
        // before the assertion.
        shadowOf(getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        BudoActivity.setOrientation("landscape");
        shadowOf(getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // A name other than portrait or landscape falls back to unspecified.
        BudoActivity.setOrientation("sideways");
        shadowOf(getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        BudoActivity.setKeepScreenOn(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOnFlag(activity));
        BudoActivity.setKeepScreenOn(false);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, keepScreenOnFlag(activity));

        assertEquals("app", BudoActivity.getAppPath());
    }

    @Test
    public void filePermissionResultReachesNativeOnlyForItsRequestCode() {
        BudoActivity activity = Host.launch().get();
        // Drops the launch lines so only the results below are compared.
        ShadowLog.clear();
        String[] permission = {Manifest.permission.MANAGE_EXTERNAL_STORAGE};

        activity.onRequestPermissionsResult(1001, permission, new int[] {PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1001, permission, new int[] {PERMISSION_DENIED});
        // An empty result counts as denied rather than sending nothing.
        activity.onRequestPermissionsResult(1001, new String[0], new int[0]);
        // Another request code never reaches native code, hence three lines for four calls.
        activity.onRequestPermissionsResult(1002, permission, new int[] {PERMISSION_GRANTED});

        assertEquals(List.of("file permission granted", "file permission denied",
                "file permission denied"), Host.nativeLog());
    }

    @Test
    public void resumeReportsNoGrantWhileStorageManagerOpIsNotAllowed() {
        ActivityController<BudoActivity> controller = Host.launch();
        BudoActivity activity = controller.get();
        // Sets the storage-manager app op to ignored for this app's uid and package, so a later
        // resume sees the permission as not held.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowLog.clear();

        controller.pause().resume();

        // Without the op allowed, resume sends no permission line at all, neither granted nor
        // denied.
        assertEquals(List.of("pause", "resume"), Host.nativeLog());
    }

    private static int keepScreenOnFlag(BudoActivity activity) {
        return activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }
}
