/*
 * Maps integer category codes to localized names and builds the list of category items, each
 * holding its code, a title string and an icon resource. getName and iconTitleItems read the same
 * string resources, so a title shown in the list matches the name later shown for that code.
 */
package com.binaryfork.pushtime.utils;

import android.content.Context;

import com.binaryfork.pushtime.IconTitleItem;
import com.binaryfork.pushtime.R;

import java.util.ArrayList;

public class Categories {
    /**
     * Codes 1 to 7 are the selectable categories, and iconTitleItems builds one item for each code
     * in that range.
     */
    public static final int MOVIES = 1;
    public static final int MUSIC = 2;
    public static final int SPORTS = 3;
    public static final int TV_SHOWS = 4;
    public static final int VIDEO_GAMES = 5;
    public static final int WORLD_EVENTS = 6;
    public static final int OTHER = 7;
    /**
     * EXPIRED has no list item and no case in getName, so it gets the empty string as its name.
     */
    public static final int EXPIRED = 8;


    /**
     * PRIVATE, which is 0, also falls outside both getName's switch and the item list.
     */
    public static final int PRIVATE = 0;

    /**
     * Looks the code up in a switch over the seven selectable codes. Any other value skips every
     * case and returns the initial empty string rather than null, including PRIVATE, EXPIRED and
     * unknown numbers.
     */
    public static String getName(Context context, int category) {
        String categoryName = "";
        switch (category) {
            case MOVIES:
                categoryName =  context.getString(R.string.category_movie);
                break;
            case MUSIC:
                categoryName =  context.getString(R.string.category_music);
                break;
            case SPORTS:
                categoryName =  context.getString(R.string.category_sports);
                break;
            case TV_SHOWS:
                categoryName =  context.getString(R.string.category_tvshows);
                break;
            case VIDEO_GAMES:
                categoryName =  context.getString(R.string.category_videogames);
                break;
            case WORLD_EVENTS:
                categoryName =  context.getString(R.string.category_world_events);
                break;
            case OTHER:
                categoryName =  context.getString(R.string.category_other);
                break;
        }
        return categoryName;
    }

    /**
     * Builds a new list on each call. The display order is movies, music, TV shows, sports, video
     * games, world events, other. This differs from the numeric order of the codes: TV_SHOWS is 4
     * but sits third.
     */
    public static ArrayList<IconTitleItem> iconTitleItems(Context context) {
        IconTitleItem movies = new IconTitleItem(Categories.MOVIES);
        movies.setTitle(context.getString(R.string.category_movie));
        movies.setIconRes(R.drawable.google_1f4fc);

        IconTitleItem music = new IconTitleItem(Categories.MUSIC);
        music.setTitle(context.getString(R.string.category_music));
        music.setIconRes(R.drawable.google_1f3b8);

        IconTitleItem tv = new IconTitleItem(Categories.TV_SHOWS);
        tv.setTitle(context.getString(R.string.category_tvshows));
        tv.setIconRes(R.drawable.google_1f4fa);

        IconTitleItem sports = new IconTitleItem(Categories.SPORTS);
        sports.setTitle(context.getString(R.string.category_sports));
        sports.setIconRes(R.drawable.google_26bd);

        IconTitleItem games = new IconTitleItem(Categories.VIDEO_GAMES);
        games.setTitle(context.getString(R.string.category_videogames));
        games.setIconRes(R.drawable.google_1f3ae);

        IconTitleItem events = new IconTitleItem(Categories.WORLD_EVENTS);
        events.setTitle(context.getString(R.string.category_world_events));
        events.setIconRes(R.drawable.google_1f30d);

        IconTitleItem other = new IconTitleItem(Categories.OTHER);
        other.setTitle(context.getString(R.string.category_other));
        other.setIconRes(R.drawable.google_1f4a3);

        ArrayList<IconTitleItem> iconTitleItems = new ArrayList<>();
        iconTitleItems.add(movies);
        iconTitleItems.add(music);
        iconTitleItems.add(tv);
        iconTitleItems.add(sports);
        iconTitleItems.add(games);
        iconTitleItems.add(events);
        iconTitleItems.add(other);

        return iconTitleItems;
    }
}
