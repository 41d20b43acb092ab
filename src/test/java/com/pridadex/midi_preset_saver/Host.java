package com.pridadex.midi_preset_saver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in its host: Robolectric is the device, given the external storage that a device
 * always has, and the libbudo stand-in's log shows what reached native code.
 */
final class Host {
    private Host() {}

    static ActivityController<BudoActivity> launch() {
        ShadowEnvironment.addExternalDir("sdcard");
        // setup runs create, start and resume, so the log already holds the launch lines when this
        // returns.
        return Robolectric.buildActivity(BudoActivity.class).setup();
    }

    /** What the libbudo stand-in logged, in order. */
    static List<String> nativeLog() {
        List<String> lines = new ArrayList<>();
        // ShadowLog keeps lines until cleared, so tests clear it before the calls they compare.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("budo")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
