/*
 * Adapts the imagezoom library's view to the app's own listener types. The tap listeners are
 * forwarded as method references. Pinch zoom is detected by wrapping the library's scale listener:
 * the wrapper reads the scale before and after each scale step and calls the pinch listener only
 * when that step changed the scale.
 */
package com.sms.gallery.app.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

/**
 * The zoomable image of a viewer page: the imagezoom library's view, with listeners for a single
 * tap, a double tap and a pinch zoom.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    public interface OnDoubleTapListener {
        void onDoubleTap();
    }

    public interface OnPinchZoomListener {
        void onPinchZoom();
    }

    private OnPinchZoomListener pinchZoomListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSingleTapListener(final OnSingleTapListener listener) {
        // The method reference is bound at this point, here and in setDoubleTapListener, so a null
        // listener throws NullPointerException now rather than at tap time.
        super.setSingleTapListener(listener::onSingleTap);
    }

    public void setDoubleTapListener(final OnDoubleTapListener listener) {
        super.setDoubleTapListener(listener::onDoubleTap);
    }

    public void setPinchZoomListener(OnPinchZoomListener listener) {
        pinchZoomListener = listener;
    }

    @Override
    protected ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
        // The library's own listener still does the zooming, and every callback below delegates to
        // it, so zoom behaviour is unchanged.
        final ScaleGestureDetector.OnScaleGestureListener zoom = super.getScaleListener();
        return new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                boolean handled = zoom.onScale(detector);
                // A step that leaves the scale as it was fires nothing. The listener field is read
                // on every step, so it may be set or cleared at any time.
                if (getScale() != scale && pinchZoomListener != null) {
                    pinchZoomListener.onPinchZoom();
                }
                return handled;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return zoom.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                zoom.onScaleEnd(detector);
            }
        };
    }
}
