/*
 * Fills a grid cell with its image, cropping the bottom and both sides, or leaves scaling to the
 * layout's scale type. setCropType switches between the two modes. setFrame recomputes the crop on
 * every layout, because the crop depends on the view's padded size and on the drawable's intrinsic
 * size.
 */
package com.sms.gallery.app.CustomCropImage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Grid cell image. With CropType.CENTER_TOP the image covers the view, keeping its top edge and
 * horizontal centre in view; with NONE the scale type from the layout applies.
 */
public class CustomCropImageView extends AppCompatImageView {

    public enum CropType {
        NONE,
        CENTER_TOP
    }

    private final MatrixProvider matrixProvider = new MatrixProviderFactory().createMatrixProvider(this);
    private final ScaleType normalScaleType;
    private CropType cropType = CropType.NONE;

    public CustomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, after the layout attributes are applied, so switching back to NONE restores
        // the layout's own scale type.
        normalScaleType = getScaleType();
    }

    public void setCropType(CropType cropType) {
        if (this.cropType != cropType) {
            this.cropType = cropType;
            if (cropType == CropType.NONE) {
                setScaleType(normalScaleType);
            } else {
                setScaleType(ScaleType.MATRIX);
                applyCrop();
            }
        }
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = super.setFrame(left, top, right, bottom);
        if (cropType != CropType.NONE) {
            applyCrop();
        }
        return changed;
    }

    private void applyCrop() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before the first layout the size is 0, so this returns early and the later setFrame call
        // applies the crop.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The larger ratio makes the image cover both sides: for a 200x300 area and a 100x100
        // image, scale is max(2, 3) = 3, which gives 300x300.
        float scale = Math.max((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        Matrix matrix = matrixProvider.getMatrix();
        // setScale replaces the whole matrix, so nothing from an earlier crop carries over.
        matrix.setScale(scale, scale);
        // Centres horizontally with no vertical shift, so the top edge stays in view; in the
        // example, x = (200 - 300) / 2 = -50.
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f, 0);
        setImageMatrix(matrix);
        invalidate();
    }
}
