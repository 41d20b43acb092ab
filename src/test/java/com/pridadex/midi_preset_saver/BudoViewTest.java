/*
 * Drives the BudoView that BudoActivity installs and checks what native code logs for touch events
 * and for the renderer's calls. Touches are built with MotionEvent.obtain and dispatched on the
 * view. The renderer's callbacks are called directly by the test, in order from surface creation
 * to size to a frame.
 */
package com.pridadex.midi_preset_saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BudoViewTest {

    private BudoView mView;

    @Before
    public void launch() {
        ViewGroup content = Host.launch().get().findViewById(android.R.id.content);
        mView = (BudoView) content.getChildAt(0);
        // Clears the launch lines, so each test compares only its own.
        ShadowLog.clear();
    }

    @Test
    public void touchesReachNativeWithPointerIdAndPosition() {
        float[] first = {5, 10, 20};
        float[] second = {7, 30, 40};
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0, first));
        // Pointer index 1 changed, so only pointer id 7 is reported, not id 5 again.
        assertTrue(touch(MotionEvent.ACTION_POINTER_DOWN, 1, first, second));
        first = new float[] {5, 12, 22};
        second = new float[] {7, 31, 41};
        // A move reports every pointer, here both ids in index order.
        assertTrue(touch(MotionEvent.ACTION_MOVE, 0, first, second));
        // Pointer up reports the lifted pointer at its last position, 31 and 41.
        assertTrue(touch(MotionEvent.ACTION_POINTER_UP, 1, first, second));
        assertTrue(touch(MotionEvent.ACTION_UP, 0, first));
        // Cancel reports no pointer, just the bare line.
        assertTrue(touch(MotionEvent.ACTION_CANCEL, 0, first));

        assertEquals(List.of(
                "touch down 5 10.0 20.0",
                "touch down 7 30.0 40.0",
                "touch move 5 12.0 22.0", "touch move 7 31.0 41.0",
                "touch up 7 31.0 41.0",
                "touch up 5 12.0 22.0",
                "touch cancel"), Host.nativeLog());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void rendererSendsDensityBeforeSurfaceThenSizeThenFrames() {
        // No GL thread runs in this host, so the test does its part.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(mView, "mRenderer");
        // The GL arguments are null, so these callbacks must not use them; under xhdpi, density
        // 2.0 is sent ahead of the surface-created line.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 480);
        renderer.onDrawFrame(null);

        assertEquals(List.of("density 2.0", "surface created", "surface 320x480", "frame"),
                Host.nativeLog());
    }

    /** Dispatches one event; each pointer is {id, x, y}, and index names the pointer that changed. */
    private boolean touch(int action, int index, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        MotionEvent event = MotionEvent.obtain(0, 0,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        return mView.dispatchTouchEvent(event);
    }
}
