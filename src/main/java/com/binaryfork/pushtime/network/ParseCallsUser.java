/*
 * Reads and updates fields of the current Parse user: profile data, the list of subscribed notify
 * ids and the list of friends' usernames. Each add or remove reads the list from the user, changes
 * it, puts it back under the same key and saves, so all of them need a signed-in current user.
 * Each friend change is also pinned locally. addFriend and removeFriend then post an
 * UpdateDrawerEvent on the app's event bus.
 */
package com.binaryfork.pushtime.network;

import android.text.TextUtils;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.bus.UpdateDrawerEvent;
import com.binaryfork.pushtime.utils.Dr;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class ParseCallsUser {
    public static final String HAS_GPLUS = "hasgplus";
    public static final String PICTURE = "picture";
    public static final String GPLUS_NAME = "gplusname";
    public static final String FRIENDS = "friends";
    public static final String COVER = "cover";
    public static final String PUSHES = "pushes";
    public static final String USERNAME = "username";

    public static void saveUser(final ParseUser user) {
        // Same fallback as in ParseCalls: a failed save is handed to saveEventually so the change
        // is queued for a later retry.
        SaveCallback saveCallback = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Dr.e(e.getMessage());
                    user.saveEventually();
                }
            }
        };
        user.saveInBackground(saveCallback);
    }

    public static void saveUser(final ParseUser user, SaveCallback saveCallback) {
        user.saveInBackground(saveCallback);
    }

    public static void fetchCurrentUser(GetCallback getCallback) {
        ParseUser.getCurrentUser().fetchInBackground(getCallback);
    }

    public static void addSubscriptionByNotifyId(String notifyId) {
        if (!TextUtils.isEmpty(notifyId)) {
            List<String> subscribes = getPushes();
            // Adds the id only when it is new. For example, pushes ["a"] becomes ["a","b"] when
            // "b" is added, while adding "a" again saves nothing. A missing list starts out empty.
            if (subscribes == null || !subscribes.contains(notifyId)) {
                if (subscribes == null) {
                    subscribes = new ArrayList<>();
                }
                subscribes.add(notifyId);
                ParseUser user = ParseUser.getCurrentUser();
                user.put(PUSHES, subscribes);
                saveUser(user);
            }
        }
    }

    public static void removeSubscriptionByNotifyId(String notifyId) {
        if (!TextUtils.isEmpty(notifyId)) {
            List<String> subscribes = getPushes();
            // Nothing is saved when the list is missing or lacks the id. remove(Object) drops only
            // the first matching entry.
            if ((subscribes != null && subscribes.contains(notifyId))) {
                subscribes.remove(notifyId);
                ParseUser user = ParseUser.getCurrentUser();
                user.put(PUSHES, subscribes);
                saveUser(user);
            }
        }
    }

    public static List<String> getPushes() {
        return ParseUser.getCurrentUser().getList(PUSHES);
    }

    public static boolean hasPushes() {
        // True only for a non-null, non-empty list; an empty stored list counts as having no
        // subscriptions.
        return getPushes() != null && getPushes().size() > 0;
    }

    public static String getPictureUrl() {
        return ParseUser.getCurrentUser().getString(PICTURE);
    }

    public static boolean hasGooglePlus() {
        return ParseUser.getCurrentUser().getBoolean(HAS_GPLUS);
    }

    public static String getCoverUrl() {
        return ParseUser.getCurrentUser().getString(COVER);
    }

    public static String getUsername() {
        return ParseUser.getCurrentUser().getUsername();
    }

    public static String getEmail() {
        return ParseUser.getCurrentUser().getEmail();
    }

    public static String getDisplayname() {
        return ParseUser.getCurrentUser().getString(GPLUS_NAME);
    }

    public static List<String> getFriends() {
        return ParseUser.getCurrentUser().getList(FRIENDS);
    }

    public static void addFriends(List<ParseUser> list) {
        // Unlike addFriend, names already in the list are appended again, and no UpdateDrawerEvent
        // is posted.
        if (list != null && list.size() != 0) {
            List<String> friends = getFriends();
            if (friends == null) {
                friends = new ArrayList<>();
            }
            for (ParseUser user : list) {
                friends.add(user.getUsername());
            }
            ParseUser user = ParseUser.getCurrentUser();
            user.put(FRIENDS, friends);
            // Pinning stores the updated user locally in addition to saving it to the server.
            user.pinInBackground();
            saveUser(user);
        }
    }

    public static void addFriend(final String username) {
        if (!TextUtils.isEmpty(username)) {
            List<String> friends = getFriends();
            if (friends == null || !friends.contains(username)) {
                if (friends == null) {
                    friends = new ArrayList<>();
                }
                friends.add(username);
                ParseUser user = ParseUser.getCurrentUser();
                user.put(FRIENDS, friends);
                user.pinInBackground();
                // The drawer event is posted once the save finishes, whether or not it failed.
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Dr.e(e.getMessage());
                        }
                        BaseApplication.getEventBus().post(new UpdateDrawerEvent(username));
                    }
                });
            }
        }
    }

    public static void removeFriend(String username) {
        if (!TextUtils.isEmpty(username)) {
            List<String> friends = getFriends();
            if (friends != null && friends.contains(username)) {
                friends.remove(username);
                ParseUser user = ParseUser.getCurrentUser();
                user.put(FRIENDS, friends);
                user.pinInBackground();
                user.saveInBackground();
                // Here the event is posted right away, without waiting for the background save.
                BaseApplication.getEventBus().post(new UpdateDrawerEvent(username));
            }
        }
    }

    /**
     * Only looks up users with exactly this username and passes the matches to the callback; the
     * friends list is not changed here.
     */
    public static void followUser(@NotNull String username, FindCallback callback) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo(USERNAME, username);
        query.findInBackground(callback);
    }
}
