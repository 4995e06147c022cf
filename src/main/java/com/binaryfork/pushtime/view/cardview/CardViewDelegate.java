/*
 * Declares what a card view implementation must expose: its background drawable, shadow padding,
 * corner radius, and the compat-padding and corner-overlap flags.
 */
package com.binaryfork.pushtime.view.cardview;

import android.graphics.drawable.Drawable;

interface CardViewDelegate {
    Drawable getBackground();
    void setBackgroundDrawable(Drawable background);
    void setShadowPadding(int left, int top, int right, int bottom);
    float getRadius();
    boolean getUseCompatPadding();
    boolean getPreventCornerOverlap();
}
