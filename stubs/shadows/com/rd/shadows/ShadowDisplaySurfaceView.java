// Robolectric stand-in (not the real thing) for the display surface behind android.view.SurfaceView; see the class comment.
package com.rd.shadows;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the display behind android.view.SurfaceView (Robolectric never creates a
 * SurfaceView's surface). While the view is attached to a window, visible and laid out with a
 * size, its holder has a surface: callbacks get surfaceCreated, then surfaceChanged with the
 * format and size (the fixed size when one is set, else the view's), surfaceChanged again when
 * the size or format changes, and surfaceDestroyed when the view is detached, hidden or loses its
 * size. The holder's getSurface() is a valid Surface on a SurfaceTexture while it exists.
 */
@Implements(value = SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final DisplayHolder holder = new DisplayHolder();
    private final List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
    private boolean attached;
    private boolean created;
    private boolean creating;
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private int format = PixelFormat.RGB_565;
    private int surfaceWidth;
    private int surfaceHeight;
    private int surfaceFormat;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private Surface noSurface;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        attached = true;
        updateSurface();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        attached = false;
        updateSurface();
    }

    /** Called by SurfaceView itself after layout (setFrame) and on visibility changes. */
    @Implementation
    protected void updateSurface() {
        boolean shouldExist = attached && view.getVisibility() == View.VISIBLE
                && view.getWidth() > 0 && view.getHeight() > 0;
        if (!shouldExist) {
            if (created) {
                destroySurface();
            }
            return;
        }
        int width = fixedWidth > 0 ? fixedWidth : view.getWidth();
        int height = fixedHeight > 0 ? fixedHeight : view.getHeight();
        if (!created) {
            surfaceTexture = new SurfaceTexture(0);
            surfaceTexture.setDefaultBufferSize(width, height);
            surface = new Surface(surfaceTexture);
            created = true;
            creating = true;
            for (SurfaceHolder.Callback c : callbackList()) {
                c.surfaceCreated(holder);
            }
        }
        if (creating || width != surfaceWidth || height != surfaceHeight || format != surfaceFormat) {
            surfaceWidth = width;
            surfaceHeight = height;
            surfaceFormat = format;
            for (SurfaceHolder.Callback c : callbackList()) {
                c.surfaceChanged(holder, format, width, height);
            }
        }
        // Unlike SurfaceView, this stub never calls surfaceRedrawNeeded on callbacks that
        // implement SurfaceHolder.Callback2, after creation or after a change.
        creating = false;
    }

    private void destroySurface() {
        for (SurfaceHolder.Callback c : callbackList()) {
            c.surfaceDestroyed(holder);
        }
        created = false;
        surfaceWidth = 0;
        surfaceHeight = 0;
        surface.release();
        surfaceTexture.release();
        surface = null;
        surfaceTexture = null;
    }

    private List<SurfaceHolder.Callback> callbackList() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    // ---- read by tests ----

    public boolean isSurfaceCreated() {
        return created;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    private class DisplayHolder implements SurfaceHolder {

        @Override
        public void addCallback(Callback callback) {
            synchronized (callbacks) {
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            if (width != fixedWidth || height != fixedHeight) {
                fixedWidth = width;
                fixedHeight = height;
                view.requestLayout();
            }
        }

        @Override
        public void setSizeFromLayout() {
            if (fixedWidth != -1 || fixedHeight != -1) {
                fixedWidth = -1;
                fixedHeight = -1;
                view.requestLayout();
            }
        }

        @Override
        public void setFormat(int newFormat) {
            format = newFormat == PixelFormat.OPAQUE ? PixelFormat.RGB_565 : newFormat;
            if (created) {
                updateSurface();
            }
        }

        @Override
        public void setKeepScreenOn(final boolean screenOn) {
            // The change is always posted here, so the view's keep-screen-on flag only changes
            // once the main looper runs; SurfaceView's holder sets it at once when called on the
            // UI thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setKeepScreenOn(screenOn);
                }
            });
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return created ? surface.lockCanvas(dirty) : null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (created) {
                surface.unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, surfaceWidth, surfaceHeight);
        }

        @Override
        public Surface getSurface() {
            if (created) {
                return surface;
            }
            if (noSurface == null) {
                noSurface = new Surface();
            }
            return noSurface;
        }
    }
}
