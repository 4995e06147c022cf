/*
 * Resolves a color attribute against the context's current theme and returns the color it holds.
 */
package com.binaryfork.pushtime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.utils.Dr;

public class AttrsStyleHelper {

    public static int getColor(Context context, int colorAttrs) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttrs, typedValue, true);
        Dr.i(context.getTheme());

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(R.style.AppTheme_Dark,
                new int[]{colorAttrs});
        int darkThemeResourceId = typedArray.getResourceId(0, -2);
        typedArray.recycle();
        Dr.i(darkThemeResourceId);

        // With resolveRefs true, references are followed to the final value; if the attribute is
        // not found, data keeps the 0 of a fresh TypedValue.
        return typedValue.data;
    }
}
