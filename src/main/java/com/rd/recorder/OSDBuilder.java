/*
 * Places an overlay view supplied by a subclass over a camera container, then renders that view
 * into a bitmap sized for an output surface. addOsd wraps the view from getOSDView in a
 * RotateRelativeLayout and adds it to the container. The view is placed either by gravity or by a
 * ratio rectangle. applyOrientation recomputes that placement for a new orientation, and updateOsd
 * and the message handler route into it. The parent size and offset, the current ratios and
 * scaledX/scaledY are shared fields: addOsd, applyOrientation and loadRectsDelayed write them, and
 * createBitmap reads them later to size and position its bitmap. detachOsd cancels pending
 * callbacks, removes the wrapper and frees the reused bitmap.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.rd.lib.ui.RotateRelativeLayout;

/**
 * Custom OSD（On screen display object）builder class. this class is used to show a custom view over the recorder.
 * <ul>
 * <li/> add a custom OSD to specifies location.use {@link #setOSDRect(RectF, RectF)}
 * <li/> get current custom OSD instance of view. use {@link #getOSDView(Context)}
 * <li/> make custom OSD instance of view display any different things. use {@link #onRefreshOSDView(View)}
 * </ul>
 * <p/>
 * by default it will locate bottom left.
 */
public abstract class OSDBuilder {

    /**
     * Context from the constructor; densityForSize and scaleForDensity read the device density
     * through it.
     */
    private Context context;

    Context getContext(){

        return context;
    }

    public OSDBuilder(Context context) {
        this.context = context;
        // Bound to the main looper, so runnables posted through postRunnable and
        // postDelayedRunnable run on the UI thread whichever thread posts them.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Used only while useRatioRects is false: it is set on the wrapper's layout params, and
     * adjustRect reads it to place the bitmap.
     */
    private int gravity = Gravity.BOTTOM | Gravity.LEFT;

    /**
     * @deprecated use setOSDRect
     */
    @Deprecated
    public void setOSDGravity(int gravity) {
        this.gravity = gravity;
        // Switches placement back to gravity mode; the ratio rectangles are kept but ignored until
        // setOSDRect is called again.
        useRatioRects = false;
    }

    /**
     * Current rectangle as fractions of the parent, each clamped to 0..1 by loadRects; in gravity
     * mode loadRectsDelayed overwrites them from where the view actually landed.
     */
    private float leftRatio = 0.1F;
    private float topRatio = 0.9F;
    private float rightRatio = 1.0F;
    private float bottomRatio = 1.0F;
    /**
     * True once setOSDRect has run; the OSD is then sized and placed from the ratio rectangles
     * instead of wrapping its content under a gravity.
     */
    private boolean useRatioRects = false;
    /**
     * Defaults: a centered box half the parent's width and a fifth of its height, and its
     * transposed counterpart for rotated orientations.
     */
    private RectF primaryRect = new RectF(0.25F, 0.4F, 0.75F, 0.6F);
    private RectF secondaryRect = new RectF(0.4F, 0.25F, 0.6F, 0.75F);

    /**
     * @param primaryRect ratio rect used for orientation 0 and 180
     * @param secondaryRect ratio rect used for orientation 90 and 270
     */
    public void setOSDRect(RectF primaryRect, RectF secondaryRect) {
        this.primaryRect = primaryRect;
        this.secondaryRect = secondaryRect;
        // The primary rect is loaded now; addOsd and applyOrientation reload whichever one fits
        // the orientation they handle.
        loadRects(true);
        useRatioRects = true;
        // An OSD already shown is taken out of its container so it can be laid out again with the
        // new rectangles; removeOsdView only does this while both the container and the wrapper
        // are visible.
        if (osdLayout != null) {
            removeOsdView(osdLayout.osdView, osdLayout.getContainer());
        }
    }

    /**
     * Copies the chosen rectangle into the four ratio fields, clamping each side to 0..1, e.g.
     * (-0.2, 0.4, 1.3, 0.6) becomes (0, 0.4, 1, 0.6). A null rectangle falls back to the lower
     * right quarter, (0.5, 0.5, 1, 1).
     */
    private void loadRects(boolean isPrimary) {
        RectF ratio = null;
        if (isPrimary) {
            ratio = primaryRect;
        } else {
            ratio = secondaryRect;
        }
        if (ratio != null) {
            leftRatio = Math.max(0F, Math.min(1F, ratio.left));
            topRatio = Math.max(0F, Math.min(1F, ratio.top));
            rightRatio = Math.max(0F, Math.min(1F, ratio.right));
            bottomRatio = Math.max(0F, Math.min(1F, ratio.bottom));
        } else {
            leftRatio = 0.5f;
            topRatio = 0.5f;
            rightRatio = 1.0f;
            bottomRatio = 1.0f;
        }
    }

    /**
     * Subclasses return the view to show; when this returns null, addOsd adds nothing and returns
     * null.
     */
    protected abstract View getOSDView(Context context);

    /**
     * Called by refreshView with the view currently shown, so the subclass can update its content.
     */
    protected abstract void onRefreshOSDView(View view);

    protected abstract void cleanUp();

    /**
     * Removes any queued copy of the same runnable before posting, so it is queued only once; it
     * also cancels a pending showRunnable on the wrapper.
     */
    void postRunnable(Runnable runnable) {
        removeRunnable(runnable);
        handler.post(runnable);
    }

    private void removeRunnable(Runnable runnable) {
        handler.removeCallbacks(runnable);
        if (rotateLayout != null) {
            rotateLayout.removeCallbacks(showRunnable);
        }
    }

    private Handler handler;

    /**
     * Replaces any queued copy of the runnable with one delayed by delayMillis and returns the
     * handler's result; with a null view nothing is posted and false is returned.
     */
    boolean postDelayedRunnable(View view, Runnable runnable, long delayMillis) {
        if (view != null) {
            handler.removeCallbacks(runnable);
            return handler.postDelayed(runnable, delayMillis);
        }
        return false;
    }

    /**
     * Teardown order: pending callbacks are cancelled first so none runs against the removed
     * layout, then the wrapper is removed, then the cached bitmap is recycled and cleared so the
     * next createBitmap allocates a new one.
     */
    void detachOsd(View view, FrameLayout container, Runnable runnable) {
        handler.removeCallbacks(runnable);
        if (rotateLayout != null) {
            rotateLayout.removeCallbacks(showRunnable);
        }
        removeOsdView(view, container);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    /**
     * Start at 1 and are overwritten on every layout pass by addOsd and applyOrientation;
     * createBitmap divides by parentWidth and parentHeight in integer arithmetic, so those must be
     * nonzero when it runs.
     */
    private int parentLeft = 1;
    private int parentTop = 1;
    private int layoutWidth = 1;
    private int layoutHeight = 1;
    private int parentWidth = 1;
    private int parentHeight = 1;
    private RotateRelativeLayout rotateLayout;
    /**
     * When false, createBitmap sizes and places the bitmap from the rectWidth/rectHeight it is
     * given instead of the ratio or density rules.
     */
    private boolean keepAspect = true;

    void setKeepAspect(boolean keepAspect) {
        this.keepAspect = keepAspect;
    }

    /**
     * Hides the wrapper, rotates it, recomputes its layout params for the new orientation and
     * shows it again; showRunnable is also posted 300 ms later. newOsdView must sit directly in
     * the wrapper, and the wrapper in a FrameLayout, because the container is reached through two
     * getParent calls and a cast.
     */
    void applyOrientation(final int orientation, final View newOsdView) {
        if (rotateLayout != null) {
            rotateLayout.removeCallbacks(showRunnable);
            rotateLayout.setVisibility(View.GONE);
            rotateLayout.setOrientation(orientation);

            if (rotateLayout != null) {
                // Orientations 0 and 180 use the primary rectangle; any other value uses the
                // secondary one.
                loadRects(orientation == 0 || orientation == 180);
                if (orientation == 0 || orientation == 180) {
                    FrameLayout container = (FrameLayout) newOsdView.getParent().getParent();
                    parentLeft = Math.abs(container.getLeft());
                    parentTop = Math.abs(container.getTop());
                    // The container's current width and height drive all the ratio math, so this
                    // needs a container that has already been laid out.
                    parentWidth = container.getWidth();
                    parentHeight = container.getHeight();
                    xRatio = (float) ((parentLeft + 0.0) / parentWidth);
                    yRatio = (float) ((parentTop + 0.0) / parentHeight);
                    int left = 1, top = 1, right = 1, bottom = 1;
                    layoutWidth = parentWidth;
                    layoutHeight = parentHeight;
                    // At 180 the rectangle is mirrored through the center: ratios (0.25, 0.75, 1,
                    // 1) on a 1000x600 parent give 250,450 to 1000,600 at orientation 0, but 0,0
                    // to 750,150 here.
                    if (orientation == 180) {
                        left = (int) (layoutWidth * (1.0f - rightRatio));
                        top = (int) (layoutHeight * (1.0f - bottomRatio));
                        right = (int) (layoutWidth * (1.0f - leftRatio));
                        bottom = (int) (layoutHeight * (1.0f - topRatio));
                    } else {
                        left = (int) (layoutWidth * leftRatio);
                        top = (int) (layoutHeight * topRatio);
                        right = (int) (layoutWidth * rightRatio);
                        bottom = (int) (layoutHeight * bottomRatio);
                    }
                    FrameLayout.LayoutParams rllp = null;
                    // Gravity mode: the wrapper wraps its content and is placed by gravity, and
                    // loadRectsDelayed later reads back where it landed as ratios. Ratio mode gets
                    // the rectangle's exact size, e.g. 250,450 to 1000,600 gives 750x150.
                    if (!useRatioRects) {
                        rllp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        rllp.gravity = gravity;
                        loadRectsDelayed(newOsdView);
                    } else {
                        rllp = new FrameLayout.LayoutParams(right - left, bottom - top);
                    }
                    // The right and bottom margins are always the container offset; the left and
                    // top margins take the rectangle's corner only in ratio mode.
                    rllp.leftMargin = useRatioRects ? left : parentLeft;
                    rllp.rightMargin = parentLeft;
                    rllp.topMargin = useRatioRects ? top : parentTop;
                    rllp.bottomMargin = parentTop;
                    // Records the placed left/top as fractions of the parent; createBitmap uses
                    // these to position the bitmap on the output surface.
                    if (useRatioRects) {
                        scaledX = rllp.leftMargin / (parentWidth + 0f);
                        scaledY = rllp.topMargin / (parentHeight + 0f);
                    }
                    rotateLayout.setLayoutParams(rllp);
                    if (rotateLayout.getVisibility() != View.VISIBLE) {
                        rotateLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    FrameLayout container = (FrameLayout) newOsdView.getParent().getParent();
                    int width = container.getWidth();
                    int height = container.getHeight();
                    // rotated: width and height are swapped
                    parentHeight = width;
                    parentWidth = height;
                    parentLeft = Math.abs(container.getLeft());
                    parentTop = Math.abs(container.getTop());
                    xRatio = (float) ((parentLeft + 0.0) / width);
                    yRatio = (float) ((parentTop + 0.0) / height);

                    int left = 1, top = 1, right = 1, bottom = 1;
                    if (keepAspect) {
                        layoutHeight = parentHeight;
                        layoutWidth = parentWidth;
                        // At 90 the rectangle turns a quarter: ratios (0.25, 0.25, 0.5, 0.75) on a
                        // 1000x600 container give 250,300 to 750,450; at 270 the same ratios give
                        // 250,150 to 750,300, both 500x150.
                        if (orientation == 90) {
                            left = (int) (layoutHeight * topRatio);
                            top = (int) (layoutWidth * (1.0f - rightRatio));
                            right = (int) (layoutHeight * bottomRatio);
                            bottom = (int) (layoutWidth * (1.0f - leftRatio));
                        } else {
                            left = (int) (layoutHeight * (1.0f - bottomRatio));
                            top = (int) (layoutWidth * leftRatio);
                            right = (int) (layoutHeight * (1.0f - topRatio));
                            bottom = (int) (layoutWidth * rightRatio);
                        }
                    } else {
                        layoutHeight = parentHeight;
                        layoutWidth = parentWidth;
                        if (orientation == 90) {
                            left = (int) (layoutHeight * topRatio);
                            top = (int) (layoutWidth * (1.0f - rightRatio));
                            right = (int) (layoutHeight * bottomRatio);
                            bottom = (int) (layoutWidth * (1.0f - leftRatio));
                        } else {
                            left = (int) (layoutHeight * (1.0f - bottomRatio));
                            top = (int) (layoutWidth * leftRatio);
                            right = (int) (layoutHeight * (1.0f - topRatio));
                            bottom = (int) (layoutWidth * rightRatio);
                        }
                    }
                    FrameLayout.LayoutParams rllp = null;
                    if (!useRatioRects) {
                        rllp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        rllp.gravity = gravity;
                    } else {
                        rllp = new FrameLayout.LayoutParams(right - left, bottom - top);
                    }
                    rllp.leftMargin = useRatioRects ? left : parentLeft;
                    rllp.rightMargin = parentLeft;
                    rllp.topMargin = useRatioRects ? top : parentTop;
                    rllp.bottomMargin = parentTop;
                    if (useRatioRects) {
                        // In the rotated case scaledX/scaledY are the raw left/top ratios, not the
                        // placed margins divided by the parent size.
                        scaledX = leftRatio;
                        scaledY = topRatio;
                    }
                    rotateLayout.setLayoutParams(rllp);
                    if (rotateLayout.getVisibility() != View.VISIBLE) {
                        rotateLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Restores the visibility last stored by setOSDVisible, which onOriChange may have
                // overridden with INVISIBLE.
                applyVisibility(newOsdView);
            }
            // Whatever happened above, showRunnable forces the wrapper visible 300 ms later; any
            // earlier pending copy was removed at the top.
            rotateLayout.postDelayed(showRunnable, 300);
        }
    }

    /**
     * Only makes the wrapper visible; addOsd, applyOrientation, updateOsd, detachOsd and
     * postRunnable each cancel a pending one.
     */
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (rotateLayout != null) {
                rotateLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Container from the last addOsd; setOSDRect, setOSDVisible and updateOsd act on it and on its
     * osdView and rotation fields.
     */
    private CameraCoderBaseView osdLayout;

    /**
     * Wraps a new view from getOSDView, measures the container and adds the wrapper to it,
     * returning the new view. The view fills the wrapper in ratio mode and wraps its content in
     * gravity mode.
     */
    View addOsd(CameraCoderBaseView container, boolean isPrimary, int orientation) {
        osdLayout = container;
        if (rotateLayout != null) {
            rotateLayout.removeCallbacks(showRunnable);
        }
        View newOsdView = getOSDView(getContext());
        if (newOsdView == null) {
            return null;
        }
        loadRects(isPrimary);
        rotateLayout = new RotateRelativeLayout(container.getContext());
        parentLeft = Math.abs(container.getLeft());
        parentTop = Math.abs(container.getTop());
        parentWidth = container.getWidth();
        parentHeight = container.getHeight();
        xRatio = (float) ((parentLeft + 0.0) / parentWidth);
        yRatio = (float) ((parentTop + 0.0) / parentHeight);
        layoutWidth = parentWidth;
        layoutHeight = parentHeight;
        if (useRatioRects) {
            rotateLayout.addView(newOsdView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            rotateLayout.addView(newOsdView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        // Upright orientations are placed directly from the unmirrored rectangle.
        if (orientation == 0 || orientation == 180) {
            int left = 1, top = 1, right = 1, bottom = 1;
            left = (int) (layoutWidth * leftRatio);
            top = (int) (layoutHeight * topRatio);
            right = (int) (layoutWidth * rightRatio);
            bottom = (int) (layoutHeight * bottomRatio);
            FrameLayout.LayoutParams rllp = null;
            if (!useRatioRects) {
                rllp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                rllp.gravity = gravity;
                loadRectsDelayed(newOsdView);
            } else {
                rllp = new FrameLayout.LayoutParams(right - left, bottom - top);
            }
            if (isPrimary) {
                rllp.leftMargin = useRatioRects ? left : parentLeft;
                rllp.rightMargin = parentLeft;
                rllp.topMargin = useRatioRects ? top : parentTop;
                rllp.bottomMargin = parentTop;
            } else {
                rllp.leftMargin = useRatioRects ? left : parentLeft;
                rllp.rightMargin = parentLeft;
                rllp.topMargin = useRatioRects ? top : parentTop;
                rllp.bottomMargin = parentTop;
            }
            // After these four lines, scaledX/scaledY hold the clamped left and top ratios.
            if (useRatioRects) {
                scaledX = rllp.leftMargin / (parentWidth + 0f);
                scaledY = rllp.topMargin / (parentHeight + 0f);
                scaledX = leftRatio;
                scaledY = topRatio;
            }
            container.addView(rotateLayout, rllp);
        } else {
            // Rotated orientations add the wrapper invisible and let applyOrientation size, rotate
            // and show it.
            rotateLayout.setVisibility(View.INVISIBLE);
            container.addView(rotateLayout);
            applyOrientation(orientation, newOsdView);
        }
        return newOsdView;

    }

    private final int MSG_APPLY_ORIENTATION = 100;

    /**
     * Runs applyOrientation for MSG_APPLY_ORIENTATION, with the orientation in arg1 and the view
     * in obj. The no-argument Handler constructor binds it to the looper of the thread that
     * creates this builder.
     */
    private Handler orientationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_APPLY_ORIENTATION: {

                    applyOrientation(msg.arg1, (View) msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * INVISIBLE hides the view but keeps its place in the layout; the next applyOrientation
     * restores the stored visibility.
     */
    public void onOriChange(View newOSDView) {
        if (newOSDView != null) {
            newOSDView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Half a second after a gravity-mode layout, turns the view's actual edges into ratios of the
     * layout size, measured from the container offset, and overwrites the loadRects values. For
     * example, offset 0, a 1000-wide layout and a view spanning x 0..300 give leftRatio 0 and
     * rightRatio 0.3.
     */
    private void loadRectsDelayed(final View newOsdView) {
        newOsdView.postDelayed(new Runnable() {
            @Override
            public void run() {

                OSDBuilder.this.leftRatio = (float) ((newOsdView.getLeft() - parentLeft + 0.0)
                                                             / layoutWidth);
                OSDBuilder.this.topRatio = (float) ((newOsdView.getTop() - parentTop + 0.0)
                                                            / layoutHeight);

                OSDBuilder.this.rightRatio = (float) ((newOsdView.getRight() - parentLeft + 0.0)
                                                              / layoutWidth);
                OSDBuilder.this.bottomRatio = (float) ((newOsdView.getBottom() - parentTop + 0.0)
                                                               / layoutHeight);
            }
        }, 500);

    }

    /**
     * Container offset as a fraction of its size, refreshed on every layout pass.
     */
    private float xRatio = 0.0f;
    private float yRatio = 0.0f;
    /**
     * Left/top of the OSD as fractions of the parent, set only in ratio mode and read by
     * createBitmap to position dst.
     */
    private float scaledX = 0.0f;
    private float scaledY = 0.0f;

    /**
     * Lays the view out again for the container's current rotation; it does nothing before addOsd
     * or for a null view.
     */
    void updateOsd(View newView, boolean isPrimary) {
        if (rotateLayout != null) {
            rotateLayout.removeCallbacks(showRunnable);
        }
        if (newView != null && osdLayout != null) {
            applyOrientation(osdLayout.rotation, newView);

        }
    }

    private void applyVisibility(View newView) {
        if (newView != null && newView.getVisibility() != visibility) {
            newView.setVisibility(visibility);
        }
    }

    private int visibility = View.VISIBLE;

    /**
     * Stores the visibility for later layout passes and, if it differs, applies it at once to the
     * container's current OSD view.
     */
    public void setOSDVisible(int visible) {
        this.visibility = visible;

        if (osdLayout != null
                && osdLayout.osdView != null
                && osdLayout.osdView.getVisibility() != this.visibility) {
            osdLayout.osdView.setVisibility(this.visibility);
        }
    }

    /**
     * Removes the wrapper only when the view is non-null and both the container and the wrapper
     * are visible; otherwise nothing happens. Exceptions are printed and swallowed.
     */
    void removeOsdView(View newOsdView, FrameLayout container) {
        try {
            if (newOsdView != null && container.getVisibility() == View.VISIBLE
                    && rotateLayout != null && rotateLayout.getVisibility() == View.VISIBLE) {
                container.removeView(rotateLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the subclass hook; the builder keeps none of the view's content itself.
     */
    void refreshView(View newView) {
        onRefreshOSDView(newView);
    }

    private Bitmap bitmap;

    /**
     * Draws the view into a reused ARGB_8888 bitmap sized for the output surface and sets dst to
     * where that bitmap goes. It returns null until the view has a nonzero size. The same Bitmap
     * object comes back on each call until the computed size changes.
     */
    Bitmap createBitmap(View newView,
                        Rect dst,
                        int rectWidth,
                        int rectHeight,
                        int orientation,
                        boolean isLandscape,
                        int needWidth,
                        int needHeight) {


        int measuredWidth = newView.getWidth();
        int measuredHeight = newView.getHeight();

        if (measuredWidth <= 0 || measuredHeight <= 0) {
            return null;
        }
        // Default density; only gravity mode with keepAspect replaces it, via densityForSize.
        int needDensity = DisplayMetrics.DENSITY_XHIGH;
        int dstHeight = dst.height();
        int dstWidth = dst.width();
        int bmpWidth, bmpHeight;
        if (keepAspect) {
            if (useRatioRects) {//by custom define rect cut from view and scale to surface
                if (isLandscape) {
                    // Ratio mode scales the view's share of the parent to the needed size:
                    // needWidth 720, needHeight 1280 and a 500x120 view in a 1000x600 parent give
                    // 720*500/1000 = 360 by 1280*120/600 = 256. In landscape the needed width and
                    // height swap roles.
                    bmpWidth = needHeight * measuredWidth / parentWidth;
                    bmpHeight = needWidth * measuredHeight / parentHeight;
                } else {
                    bmpWidth = needWidth * measuredWidth / parentWidth;
                    bmpHeight = needHeight * measuredHeight / parentHeight;
                }
            } else { //by osd builder define gravity scale view to window,then to surface
                // Gravity mode converts the view's pixel size from the device density to a density
                // chosen from the destination size.
                needDensity = densityForSize(dstHeight, dstWidth);
                bmpWidth = scaleForDensity(measuredWidth, needDensity);
                bmpHeight = scaleForDensity(measuredHeight, needDensity);
            }
        } else {
            // Without keepAspect, the same proportional scaling uses rectWidth/rectHeight in place
            // of the needed size.
            if (isLandscape) {
                bmpWidth = rectHeight * measuredWidth / parentWidth;
                bmpHeight = rectWidth * measuredHeight / parentHeight;
            } else {
                bmpWidth = rectWidth * measuredWidth / parentWidth;
                bmpHeight = rectHeight * measuredHeight / parentHeight;
            }
        }
        // The cached bitmap is reused when its size matches, and recycled and reallocated
        // otherwise.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        } else {
            if (bmpWidth != bitmap.getWidth() || bmpHeight != bitmap.getHeight()) {
                bitmap.recycle();
                bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            }
        }

        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint
                .FILTER_BITMAP_FLAG));
        if (keepAspect) {
            if (useRatioRects) {
                if (isLandscape) {
                    // Places dst at the scaled fractions of the surface, e.g. scaledX 0.25 on a
                    // 720-wide surface puts its left at 180.
                    int left = (int) (needHeight * scaledX);
                    int top = (int) (needWidth * scaledY);
                    dst.set(left, top, left + bmpWidth, top + bmpHeight);
                } else {
                    int left = (int) (needWidth * scaledX);
                    int top = (int) (needHeight * scaledY);
                    dst.set(left, top, left + bmpWidth, top + bmpHeight);
                }

                // Scales the canvas by bitmap size over view size, so the view drawn at its
                // on-screen size fills the bitmap exactly.
                canvas.scale((float) bmpWidth / (measuredWidth + 0f),
                             (float) bmpHeight / (measuredHeight + 0f));
            } else {
                // adjustRect positions dst by gravity; the canvas scale is the chosen density over
                // the bitmap's own density.
                adjustRect(dst, bmpWidth, bmpHeight, newView);

                float scale = (float) needDensity / (float) bitmap.getDensity();
                canvas.scale(scale, scale);
            }
        } else {
            int left = 1, top = 1;
            if (isLandscape) {
                left = (int) (rectHeight * scaledX);
                top = (int) (rectWidth * scaledY);
            } else {
                left = (int) (rectWidth * scaledX);
                top = (int) (rectHeight * scaledY);
            }
            dst.set(left, top, left + bmpWidth, top + bmpHeight);
            canvas.scale((float) (bmpWidth / (measuredWidth + 0.0))
                    , (float) (bmpHeight / (measuredHeight + 0.0)));
        }
        // CLEAR wipes what the previous call drew into the reused bitmap before the view draws
        // again.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        newView.draw(canvas);
        canvas.save();
        return bitmap;
    }

    /**
     * Treats rect.height() as the available width and rect.width() as the available height. In
     * gravity mode, later checks override earlier ones. Right and bottom results start 4 pixels in
     * and are pulled to a smaller even value when non-negative, e.g. h 1280 and bmpHeight 100 give
     * 1176, then 1174. Centered values move up to the next even value. Ratio mode places rect from
     * leftRatio/topRatio with the bitmap size.
     */
    private void adjustRect(Rect rect, int bmpWidth, int bmpHeight, View newView) {
        int w = rect.height();
        int h = rect.width();

        if (!useRatioRects) {
            int left = 0, top = 0;

            if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                left = (w - bmpWidth) / 2;
                left += (2 - (left % 2));
            }
            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                left = 0;
            }
            if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                left = (w - bmpWidth - (4));
                left -= (2 - (left % 2));
            }

            if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                top = (h - bmpHeight) / 2;
                top += (2 - (top % 2));
            }
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                top = 0;
            }
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                top = h - bmpHeight - (4);
                top -= (2 - (top % 2));
            }
            rect.offsetTo(left, top);
        } else {
            int left = (int) (w * leftRatio);
            int top = (int) (h * topRatio);
            rect.set(left, top, left + bmpWidth, top + bmpHeight);
        }
    }

    /**
     * Maps three frame sizes, in either orientation, to a density: 1920x1080 to XXHIGH, 1280x720
     * to XHIGH, 640x480 to HIGH. Any other size returns the device density, and scaleForDensity
     * then leaves sizes unchanged.
     */
    private int densityForSize(int height, int width) {
        if ((width == 1920 && height == 1080)
                || (width == 1080 && height == 1920)) {
            return DisplayMetrics.DENSITY_XXHIGH;
        } else if ((width == 1280 && height == 720)
                || (width == 720 && height == 1280)) {
            return DisplayMetrics.DENSITY_XHIGH;
        } else if ((width == 640 && height == 480)
                || (width == 480 && height == 640)) {
            return DisplayMetrics.DENSITY_HIGH;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Rescales size from the device density to needDensity, rounding to nearest, then raises it to
     * the next multiple of 4. For example, 200 px from 480 to 320 dpi gives (64000 + 240) / 480 =
     * 133, then 136. A value already divisible by 4 still gains 4; equal or zero densities return
     * size unchanged.
     */
    private int scaleForDensity(int size, int needDensity) {
        int refDensity = context.getResources().getDisplayMetrics().densityDpi;
        if ((refDensity != 0) && (needDensity != 0) && (refDensity != needDensity)) {
            int val = (size * needDensity + (refDensity >> 1)) / refDensity;
            return val + (4 - (val % 4));
        }
        return size;
    }

}
