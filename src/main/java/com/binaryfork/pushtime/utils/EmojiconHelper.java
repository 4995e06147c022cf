package com.binaryfork.pushtime.utils;

import android.content.Context;
import android.text.TextUtils;

public class EmojiconHelper {

    /**
     * The drawable of that name (pushes store it in iconResName); 0 when there is none.
     */
    public static int getResIdByName(String name, Context context) {
        if (TextUtils.isEmpty(name)) return 0;
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The emoji panel's drawable of an emoji (emoji_ and its code points in hex, or its first one).
     */
    public static int getResIdByEmoji(String emoji, Context context) {
        // Each code point adds "_" and at least four lowercase hex digits: U+1F600 gives
        // emoji_1f600, and U+0023 U+20E3 gives emoji_0023_20e3.
        StringBuilder name = new StringBuilder("emoji");
        for (int i = 0; i < emoji.length(); i = emoji.offsetByCodePoints(i, 1)) {
            name.append(String.format("_%04x", emoji.codePointAt(i)));
        }
        int id = getResIdByName(name.toString(), context);
        // The emoji must not be empty, because codePointAt(0) is always read here.
        return id != 0 ? id : getResIdByName(String.format("emoji_%04x", emoji.codePointAt(0)), context);
    }
}
