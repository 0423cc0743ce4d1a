/*
 * SurfaceView whose holder callbacks drive one private render thread: surfaceCreated starts it if
 * a renderer is set, surfaceChanged passes the size, requestRender marks it dirty and
 * surfaceDestroyed stops it and waits. The UI thread and render thread share exit, dirty,
 * sizeChanged and the size under one lock; the thread takes a snapshot under the lock and then
 * renders outside it. Client version, alpha, depth and stencil are read when the thread builds its
 * EGL objects, so they must be set before the surface is created.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * SurfaceView with its own render thread and EGL14 context. It renders only when dirty: once
 * after the surface size is known, then once per requestRender. The GL10 and EGLConfig
 * arguments of the renderer callbacks are always null; the context is current on the render
 * thread while the callbacks run.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        /**
         * Called on the render thread, with the context still current, before it is destroyed.
         */
        void onSurfaceDestroyed(GL10 gl);
    }

    private Renderer renderer;
    /**
     * 3 or more selects an ES3 config, 2 selects ES2 and anything else ES1; the value is also
     * passed as the context client version.
     */
    private int clientVersion = 1;
    private boolean alpha = false;
    private int depthSize = 16;
    private int stencilSize = 0;
    /**
     * Null until a surface is created with a renderer set, and null again once the surface is
     * destroyed.
     */
    private GLThread glThread;

    public GLSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(boolean alpha, int depth, int stencil) {
        this.alpha = alpha;
        this.depthSize = depth;
        this.stencilSize = stencil;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void requestRender() {
        // Read once into a local, since surfaceDestroyed may clear the field at the same time.
        GLThread thread = glThread;
        if (thread != null) {
            thread.requestRender();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A renderer set after the surface is created starts no thread for that surface.
        if (renderer != null && glThread == null) {
            glThread = new GLThread(holder, renderer);
            glThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (glThread != null) {
            glThread.onSizeChanged(width, height);
        }
    }

    /**
     * Waits for the render thread to finish, so nothing draws on the surface after it is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        GLThread thread = glThread;
        // Cleared before finish so later requestRender calls no longer reach the ending thread.
        glThread = null;
        if (thread != null) {
            thread.finish();
        }
    }

    private class GLThread extends Thread {
        private final SurfaceHolder holder;
        private final Renderer glRenderer;
        private final Object lock = new Object();
        private boolean exit = false;
        /**
         * Starts dirty so the first frame draws as soon as a size is known.
         */
        private boolean dirty = true;
        private boolean sizeChanged = false;
        private int width;
        private int height;

        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;

        GLThread(SurfaceHolder holder, Renderer glRenderer) {
            super("GLThread");
            this.holder = holder;
            this.glRenderer = glRenderer;
        }

        void requestRender() {
            synchronized (lock) {
                dirty = true;
                lock.notifyAll();
            }
        }

        void onSizeChanged(int w, int h) {
            synchronized (lock) {
                width = w;
                height = h;
                sizeChanged = true;
                lock.notifyAll();
            }
        }

        void finish() {
            synchronized (lock) {
                exit = true;
                lock.notifyAll();
            }
            // Joining itself would never return, so a call from the render thread only sets the
            // flag; an interrupted wait restores the interrupt status.
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            if (!createEgl()) {
                // The EGL error is read before destroyEgl, whose calls could replace it; the
                // thread then dies without calling any renderer method.
                int error = EGL14.eglGetError();
                destroyEgl();
                throw new RuntimeException("EGL setup failed: 0x" + Integer.toHexString(error));
            }
            try {
                glRenderer.onSurfaceCreated(null, null);
                while (true) {
                    boolean changed;
                    int w, h;
                    synchronized (lock) {
                        // Drawing waits for the first size, then for each requestRender.
                        while (!exit && !sizeChanged && (!dirty || width <= 0 || height <= 0)) {
                            lock.wait();
                        }
                        if (exit) {
                            break;
                        }
                        // Taken and cleared under the lock so a request arriving during drawing is
                        // kept for the next pass.
                        changed = sizeChanged;
                        sizeChanged = false;
                        dirty = false;
                        w = width;
                        h = height;
                    }
                    // A size change always leads to a draw in the same pass, even when nothing
                    // requested one.
                    if (changed) {
                        glRenderer.onSurfaceChanged(null, w, h);
                    }
                    glRenderer.onDrawFrame(null);
                    EGL14.eglSwapBuffers(display, surface);
                }
            } catch (InterruptedException e) {
                // leave the loop and release the context
            } finally {
                // Runs on the way out, even after a renderer exception, while the context is still
                // current; destroyEgl then releases it.
                glRenderer.onSurfaceDestroyed(null);
                destroyEgl();
            }
        }

        private boolean createEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The version array receives the major number at index 0 and the minor at index 1.
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return false;
            }
            int renderableType = clientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR
                    : (clientVersion == 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT);
            // 8-bit RGB always; alpha is 8 bits only when asked for, otherwise 0.
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, alpha ? 8 : 0,
                    EGL14.EGL_DEPTH_SIZE, depthSize,
                    EGL14.EGL_STENCIL_SIZE, stencilSize,
                    EGL14.EGL_RENDERABLE_TYPE, renderableType,
                    EGL14.EGL_NONE};
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for at most one config and uses the first match; none found fails setup.
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] <= 0) {
                return false;
            }
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
            // No share context, so textures of other contexts are not visible here.
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                return false;
            }
            surface = EGL14.eglCreateWindowSurface(display, configs[0], holder, new int[]{EGL14.EGL_NONE}, 0);
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                return false;
            }
            // Setup succeeds only if the context becomes current on this thread.
            return EGL14.eglMakeCurrent(display, surface, surface, context);
        }

        private void destroyEgl() {
            if (display != null && display != EGL14.EGL_NO_DISPLAY) {
                // Unbound first, so the surface and context are not current while being destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
            }
            // Handles reset so a second call does not destroy the same objects again.
            surface = EGL14.EGL_NO_SURFACE;
            context = EGL14.EGL_NO_CONTEXT;
        }
    }
}
