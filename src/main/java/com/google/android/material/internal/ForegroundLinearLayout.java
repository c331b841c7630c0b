/*
 * Paints one optional Drawable over a LinearLayoutCompat's children after the normal draw pass.
 * The constructor reads gravity, drawable and padding mode from XML. setForeground makes this view
 * the drawable's callback and turns drawing on. onLayout and onSizeChanged raise
 * foregroundBoundsChanged, and draw consumes that flag to recompute bounds through Gravity before
 * painting. Drawable state, hotspot and jump-to-state calls are passed on, so stateful and ripple
 * drawables follow touches.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {
    // Foreground drawable drawn over the children
    private Drawable foreground;
    // Container bounds used to place the foreground
    private final Rect selfBounds = new Rect();
    // Resulting foreground bounds after applying gravity
    private final Rect overlayBounds = new Rect();
    // Foreground gravity
    private int foregroundGravity = Gravity.FILL;
    // Whether the foreground covers the padding area too
    protected boolean mForegroundInPadding = true;
    // Set when the foreground bounds need recomputing
    boolean foregroundBoundsChanged = false;

    /**
     * Passes 0 as defStyle, so no default style attribute is consulted during inflation.
     */
    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is used as the default style attribute with no default style resource; the
        // TypedArray is recycled once all three attributes are read.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyle, 0);
        // Stored directly, so the START/TOP defaulting done in setForegroundGravity is not applied
        // to XML values; with no attribute it stays FILL.
        this.foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            setForeground(d);
        }
        // Defaults to true, meaning the foreground spans the whole view, padding included.
        this.mForegroundInPadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        a.recycle();
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public void setForegroundGravity(int foregroundGravity) {
        // Passing the current value is a no-op and requests no layout.
        if (this.foregroundGravity != foregroundGravity) {
            // Default to start/top when no horizontal/vertical gravity is given
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & foregroundGravity) == 0) {
                // For example, CENTER_VERTICAL alone has no horizontal bits, so START is added and
                // the drawable sits at the leading edge.
                foregroundGravity |= Gravity.START;
            }
            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }
            this.foregroundGravity = foregroundGravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);
            }
            // Only requests layout; draw recomputes bounds only after onLayout or onSizeChanged
            // has set foregroundBoundsChanged.
            requestLayout();
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable oldFg = this.foreground;
        // Setting the same drawable again does nothing.
        if (oldFg != drawable) {
            if (oldFg != null) {
                // Detaches the old drawable so its invalidations and scheduled frames no longer
                // reach this view.
                oldFg.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // ViewGroups default to willNotDraw; clearing it makes sure draw runs and paints
                // the foreground.
                setWillNotDraw(false);
                this.foreground.setCallback(this);
                Drawable newFg = this.foreground;
                if (newFg.isStateful()) {
                    // Brings a stateful drawable in line with the current pressed or focused state
                    // right away instead of at the next state change.
                    newFg.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    this.foreground.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR-ing keeps a flag already raised by onSizeChanged from being cleared by a later layout
        // pass that reports no change.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children and background are drawn first, so the foreground lands on top of them.
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            if (this.foregroundBoundsChanged) {
                // Cleared before recomputing, so later frames reuse overlayBounds until the next
                // size change or changed layout.
                this.foregroundBoundsChanged = false;
                // The canvas is in the view's own coordinates, so the container starts at 0,0 and
                // uses only width and height.
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                if (this.mForegroundInPadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    // Example: a 100x50 view with 10 padding on each side gives a container of
                    // (10,10,90,40).
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }
                // FILL stretches over the whole container and ignores intrinsic size; CENTER with
                // a 20x20 drawable in (10,10,90,40) gives (40,15,60,35).
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), selfBounds, overlayBounds);
                drawable.setBounds(overlayBounds);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this the view would ignore invalidate and schedule requests coming from the
        // foreground's callback.
        return super.verifyDrawable(who) || who == this.foreground;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        if (drawable != null && drawable.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Passes the touch point on so ripple-style drawables start where the finger is;
            // setHotspot exists from API 21, hence the annotation.
            drawable.setHotspot(x, y);
        }
    }
}
