/*
 * Builds the list of colour filter items: six items, red through purple. Each item is keyed by a
 * resolved colour value instead of a category code.
 */
package com.binaryfork.pushtime.utils;

import android.content.Context;
import android.content.res.Resources;

import com.binaryfork.pushtime.IconTitleItem;
import com.binaryfork.pushtime.R;

import java.util.ArrayList;

public class Circles {


    /**
     * Each constructor argument is the ARGB value read from the matching fallback colour resource.
     * setIsColorCategory(true) marks the item as a colour item, unlike the Categories items, whose
     * keys are small integers. A fresh list is made on each call, ordered red, orange, yellow,
     * green, blue, purple.
     */
    public static ArrayList<IconTitleItem> iconTitleItems(Context context) {
        Resources res = context.getResources();
        IconTitleItem red = new IconTitleItem(res.getColor(R.color.fallback_red));
        red.setTitle(context.getString(R.string.filter_red));
        red.setIconRes(R.drawable.circle_color_red);
        red.setIsColorCategory(true);

        IconTitleItem orange = new IconTitleItem(res.getColor(R.color.fallback_orange));
        orange.setTitle(context.getString(R.string.filter_orange));
        orange.setIconRes(R.drawable.circle_color_orange);
        orange.setIsColorCategory(true);

        IconTitleItem yellow = new IconTitleItem(res.getColor(R.color.fallback_yellow));
        yellow.setTitle(context.getString(R.string.filter_yellow));
        yellow.setIconRes(R.drawable.circle_color_yellow);
        yellow.setIsColorCategory(true);

        IconTitleItem green = new IconTitleItem(res.getColor(R.color.fallback_green));
        green.setTitle(context.getString(R.string.filter_green));
        green.setIconRes(R.drawable.circle_color_green);
        green.setIsColorCategory(true);

        IconTitleItem blue = new IconTitleItem(res.getColor(R.color.fallback_blue));
        blue.setTitle(context.getString(R.string.filter_blue));
        blue.setIconRes(R.drawable.circle_color_blue);
        blue.setIsColorCategory(true);

        IconTitleItem purple = new IconTitleItem(res.getColor(R.color.fallback_purple));
        purple.setTitle(context.getString(R.string.filter_purple));
        purple.setIconRes(R.drawable.circle_color_purple);
        purple.setIsColorCategory(true);

        ArrayList<IconTitleItem> iconTitleItems = new ArrayList<>();
        iconTitleItems.add(red);
        iconTitleItems.add(orange);
        iconTitleItems.add(yellow);
        iconTitleItems.add(green);
        iconTitleItems.add(blue);
        iconTitleItems.add(purple);

        // Goes through Dr.w, whose callLogger body is empty, so this line writes nothing.
        Dr.w("circ " + iconTitleItems.size());
        return iconTitleItems;
    }
}
