package com.sms.gallery.app.CustomCropImage;

import android.graphics.Matrix;

/**
 * Interface that provides a {@link Matrix}.
 */
public interface MatrixProvider {
    /**
     * Returns the matrix to work with; the source depends on the implementation.
     */
    Matrix getMatrix();
}
