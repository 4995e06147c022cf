/*
 * Static helpers with no shared state, covering the API level, screen width, the keyboard,
 * downsampled bitmap decoding, connectivity, the device name and the clipboard.
 */
package com.binaryfork.pushtime.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;

public class Util {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Decodes the picture scaled down by a power of two until it fits maxWidth x maxHeight; null
     * when it cannot be read.
     */
    public static Bitmap getDownsampledBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            // With inJustDecodeBounds set, only the header is read: no pixels are decoded and just
            // outWidth and outHeight are filled in.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sampleSize = 1;
            // Integer division. For example, 4000x3000 into 1024x1024 gives 2000x1500 at 2, still
            // too big, then 1000x750 at 4, so the sample size is 4. If the bounds could not be
            // read, outWidth and outHeight are -1 and the size stays 1.
            while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
                sampleSize *= 2;
            }
            // New options, so the second decode reads pixels and is not limited to the bounds
            // again.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Dr.e(e);
            return null;
        }
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network at all.
        return info != null && info.isConnected();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix check. Manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // and with model "X1" also gives "Acme X1".
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label; the copied content is the text argument.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
