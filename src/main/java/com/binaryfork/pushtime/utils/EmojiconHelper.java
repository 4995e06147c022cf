package com.binaryfork.pushtime.utils;

import android.content.Context;
import android.text.TextUtils;

public class EmojiconHelper {

    /**
     * The drawable of that name (pushes store it in iconResName); 0 when there is none.
     */
    public static int getResIdByName(String name, Context context) {
        if (TextUtils.isEmpty(name)) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
