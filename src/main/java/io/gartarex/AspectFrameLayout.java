package io.gartarex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lays out its first child centred inside its own bounds at the configured width / height ratio,
 * leaving empty bands on the sides or top and bottom.
 */
class AspectFrameLayout extends FrameLayout {
    private static final String TAG = AspectFrameLayout.class.getSimpleName();

    // Desired width / height ratio; -1 fills the available space.
    private double aspectRatio = 1;

    // The old layout.
    private int layoutLeft, layoutRight, layoutTop, layoutBottom;

    // Flag indicating whether preview layout parameters need to update.
    private boolean needsUpdate;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first child is treated as the camera view; null when the layout has no children.
     */
    public View getCameraView() {
        return getChildAt(0);
    }

    /**
     * Sets the aspect ratio for this view. The aspect ratio is defined as
     * <code>widthSize / heightSize</code>.
     *
     * @param aspectRatio The width / height ratio to use
     */
    public void setAspectRatio(double aspectRatio) {
        // Only non-negative ratios, and -1 to fill the space, are accepted here.
        if (aspectRatio < 0 && aspectRatio != -1) {
            throw new IllegalArgumentException();
        }

        DebugLog.debug(TAG, "Set aspect ratio to " + aspectRatio + " (was " + this.aspectRatio + ", 1/X=" +
                1.0 / aspectRatio);

        // Force a new layout with the new ratio.
        needsUpdate = true;

        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View child = getCameraView();

        if (layoutLeft != l || layoutRight != r || layoutTop != t || layoutBottom != b) {
            needsUpdate = true;
        }

        // This overrides the bounds comparison above, so whenever a child exists it is
        // repositioned on every layout pass.
        needsUpdate = true;

        DebugLog.debug(TAG, "onLayout child: " + (child != null) + ", mNeedToUpdate: " + needsUpdate + ", " +
                "targetAspect: " + aspectRatio);

        if (child == null || !needsUpdate) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        // Size is taken from the parent-relative bounds before l and t are reused below as child
        // coordinates.
        final int width = r - l;
        final int height = b - t;

        DebugLog.debug(TAG, "Camera container layout changed ? " + changed +
                ", size: " + width + "x" + height +
                ", l:" + l + ", t:" + t + ", r:" + r + ", b:" + b);
        layoutLeft = l;
        layoutTop = t;
        layoutRight = r;
        layoutBottom = b;

        needsUpdate = false;

        double previewCameraAspectRatio = (double) width / (double) height;
        final double targetAspectRatio;
        if (aspectRatio == -1) {
            // Resizing to fill the target window.
            targetAspectRatio = previewCameraAspectRatio;
        } else {
            // Attempts to fit the whole image at the full extent of the AspectFrameLayout.
            // If aspect ratios don't match, we'll see black bars
            targetAspectRatio = aspectRatio;
        }

        int setToWidth = 0;
        int setToHeight = 0;
        // Container wider than the target: full height, centred horizontally. Example: 1000x500
        // with ratio 1.0 gives a preview width of 500, so the child spans 250..750 horizontally.
        if (previewCameraAspectRatio > targetAspectRatio) {
            setToHeight = height;
            double cameraPreviewWidth = targetAspectRatio * height;
            setToWidth = (int) ((width + cameraPreviewWidth) / 2.0);
            // Child coordinates are relative to this view, so the vertical offset starts at 0
            // rather than at the parent-relative t.
            t = 0;
            l = (int) ((width - cameraPreviewWidth) / 2.0);
        } else {
            setToWidth = width;
            double cameraPreviewHeight = width / targetAspectRatio;
            l = 0;
            t = (int) ((height - cameraPreviewHeight) / 2.0);
            setToHeight = (int) ((height + cameraPreviewHeight) / 2.0);
        }

        DebugLog.debug(TAG, "Scale camera view @ " + (setToWidth - l) + "x" + (setToHeight - t));
        child.layout(l, t, setToWidth, setToHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only this view's own size is resolved from the specs; children are not measured here.
        int setToWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int setToHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        DebugLog.debug(TAG, "onMeasure: " + setToWidth + "x" + setToHeight);
        setMeasuredDimension(setToWidth, setToHeight);
    }
}
