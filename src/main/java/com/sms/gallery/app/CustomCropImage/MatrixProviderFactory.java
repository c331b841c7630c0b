package com.sms.gallery.app.CustomCropImage;

/**
 * Factory for creating {@link MatrixProvider}s.
 */
public class MatrixProviderFactory {
    /**
     * Returns a new provider bound to the given view on every call.
     */
    public MatrixProvider createMatrixProvider(CustomCropImageView view) {
        return new ViewMatrixProvider(view);
    }
}
