/*
 * Hosts an OpenGL ES 3.0 surface whose drawing and touch handling live in the native library. The
 * constructor configures EGL and installs a Renderer. On the GL thread, the Renderer passes the
 * display density, then surface creation, size changes and every frame, to native code.
 * onTouchEvent forwards pointer events keyed by pointer id.
 */
package com.pridadex.midi_preset_saver;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView wrapper that handles touch events and lifecycle.
 * Forwards events to native code via JNI.
 */
public class BudoView extends GLSurfaceView {

    private static final String TAG = "BudoView";

    private final Renderer mRenderer;
    private final float mDisplayDensity;

    public BudoView(Context context) {
        super(context);

        // Get display density for DPI scaling
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // density is the scale from dp to pixels (dpi / 160), for example 2.0 on a 320 dpi screen.
        // It is read once here and handed to the renderer.
        mDisplayDensity = metrics.density;

        Log.i(TAG, "Display density: " + mDisplayDensity);

        // Use OpenGL ES 3.0
        setEGLContextClientVersion(3);

        // Preserve EGL context when paused
        setPreserveEGLContextOnPause(true);

        // Configure EGL for 8-bit RGBA colors, 16-bit depth and 8-bit stencil
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        
        // Set surface format to RGBA_8888
        getHolder().setFormat(android.graphics.PixelFormat.RGBA_8888);

        // Set up the renderer
        mRenderer = new Renderer(mDisplayDensity);
        // setRenderer starts the GL thread, so the client version, context preservation and config
        // chooser above must all be set before this call.
        setRenderer(mRenderer);

        // Use continuous rendering
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Enable focus
        setFocusable(true);
        setFocusableInTouchMode(true);

        Log.i(TAG, "View initialized");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // For the down and up actions, the action index names the pointer that changed. Its id is
        // what native code receives, because indexes shift as other pointers lift while an id
        // stays fixed for the whole touch.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                nativeTouchDown(pointerId, x, y);
                break;

            // A move event names no single changed pointer, so the current position of every
            // active pointer is sent, each under its own id.
            case MotionEvent.ACTION_MOVE:
                // Process all active pointers
                for (int i = 0; i < event.getPointerCount(); i++) {
                    nativeTouchMove(
                        event.getPointerId(i),
                        event.getX(i),
                        event.getY(i)
                    );
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                nativeTouchUp(pointerId, x, y);
                break;

            case MotionEvent.ACTION_CANCEL:
                nativeTouchCancel();
                break;
        }

        // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    /**
     * Renderer implementation that calls native code for actual rendering.
     */
    private static class Renderer implements GLSurfaceView.Renderer {

        private final float mDensity;

        Renderer(float density) {
            mDensity = density;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.i(TAG, "Surface created");
            // The density is sent first, so it has already been passed in when
            // nativeSurfaceCreated runs.
            nativeSetDisplayDensity(mDensity);
            nativeSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.i(TAG, "Surface changed: " + width + "x" + height);
            nativeSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Called over and over on the GL thread because the view renders continuously, not on
            // request.
            nativeDrawFrame();
        }
    }

    // ========== Native methods ==========

    private static native void nativeSetDisplayDensity(float density);

    private static native void nativeSurfaceCreated();

    private static native void nativeSurfaceChanged(int width, int height);

    private static native void nativeDrawFrame();

    private static native void nativeTouchDown(int pointerId, float x, float y);

    private static native void nativeTouchUp(int pointerId, float x, float y);

    private static native void nativeTouchMove(int pointerId, float x, float y);

    private static native void nativeTouchCancel();
}
