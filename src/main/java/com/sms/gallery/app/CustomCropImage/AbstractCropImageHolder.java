/*
 * Base class that keeps a crop image view for subclasses to use.
 */
package com.sms.gallery.app.CustomCropImage;

public abstract class AbstractCropImageHolder {

    protected final CustomCropImageView view;

    public AbstractCropImageHolder(CustomCropImageView view) {
        this.view = view;
    }
}
