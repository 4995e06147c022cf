/*
 * Shows a long toast with the given text, or with the exception's message in showError.
 */
package com.binaryfork.pushtime.utils;

import android.content.Context;
import android.widget.Toast;

public class Toasts {
    public static void show(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    public static void showError(Context context, Exception e){
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
    }
}
