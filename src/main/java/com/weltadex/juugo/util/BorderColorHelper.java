/*
 * Sets an ImageView's border color by casting it to RoundedImageView, so the view passed must be
 * one.
 */
package com.weltadex.juugo.util;

import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;

public class BorderColorHelper {

	public static void setBorderColor(ImageView imageView, int color) {
        ((RoundedImageView)imageView).setBorderColor(color);
    }
}
