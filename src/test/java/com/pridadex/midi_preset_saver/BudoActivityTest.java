package com.pridadex.midi_preset_saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BudoActivityTest {

    @Test
    public void launchesFullScreenAndForwardsLifecycleToNative() {
        ActivityController<BudoActivity> controller = Host.launch();
        BudoActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof BudoView);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.getActionBar());
        assertEquals("MIDI Preset Saver", activity.getString(R.string.app_name));

        controller.pause().resume().pause().stop().destroy();

        assertEquals(List.of(
                "init " + activity.getFilesDir().getAbsolutePath(),
                "file permission granted", "resume",
                "pause",
                "file permission granted", "resume",
                "pause",
                "destroy"), Host.nativeLog());
    }
}
