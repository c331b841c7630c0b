/*
 * Gives callers the held view's current image matrix through MatrixProvider, reading it afresh on
 * every call.
 */
package com.sms.gallery.app.CustomCropImage;

import android.graphics.Matrix;

public class ViewMatrixProvider extends AbstractCropImageHolder implements MatrixProvider {
    public ViewMatrixProvider(CustomCropImageView view) {
        super(view);
    }

    @Override
    public Matrix getMatrix() {
        return this.view.getImageMatrix();
    }
}
