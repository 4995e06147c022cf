/*
 * Wraps the Parse calls for push objects and for the device installation. A failed background save
 * falls back to saveEventually. deletePush chooses between delete, detach and unsubscribe based on
 * the current user's role. The query helpers mirror each result into the local datastore by
 * clearing the default pin and pinning the new list, then post a ParseQueryFinishedEvent on the
 * app's event bus, even when the list is null.
 */
package com.binaryfork.pushtime.network;

import android.content.Context;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.bus.ParseQueryFinishedEvent;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.Util;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class ParseCalls {
    public static final String USER_PUSHES_QUERY_LABEL = "userPushes";
    /**
     * Name of the Parse class that holds push objects; both get-by-id lookups query it.
     */
    public static final String MESSAGE_CLASS = "timestamp";

    /**
     * Expects a signed-in current user. The installation is tagged with the device name and that
     * user's object id and username, then saved with no callback.
     */
    public static void saveInstallation() {
        Dr.e("wut " + ParseUser.getCurrentUser().getUsername());
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        Dr.w(installation);
        installation.put("deviceId", Util.getDeviceName());
        installation.put("userId", ParseUser.getCurrentUser().getObjectId());
        installation.put("username", ParseUser.getCurrentUser().getUsername());
        installation.saveInBackground();
    }

    public static void saveEventually(final ParseObject parseObject) {
        parseObject.saveEventually();
    }

    public static void saveInBackground(final ParseObject parseObject) {
        // On failure the object is handed to saveEventually, which queues it for a later retry
        // instead of dropping the change.
        SaveCallback saveCallback = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Dr.e(e.getMessage());
                    ParseCalls.saveEventually(parseObject);
                }
            }
        };
        parseObject.saveInBackground(saveCallback);
    }

    public static void saveInBackground(ParseObject parseObject, SaveCallback saveCallback) {
        parseObject.saveInBackground(saveCallback);
    }

    public static void pinInBackground(ParseObject parseObject) {
        parseObject.pinInBackground();
    }

    /**
     * Only the archived flag changes; the push stays on the server and is saved with the retry
     * fallback above.
     */
    public static void archivePush(Push push) {
        push.setArchived(true);
        saveInBackground(push);
    }

    public static void deletePush(final Push push) {
        // There are three cases by the current user's role. The sender deletes the push outright.
        // The receiver only clears the receiver field, so the sender keeps the push. Anyone else
        // just removes the notify id from their subscriptions.
        if (push.getUsername().equals(ParseCallsUser.getUsername())) {
            // Unpinning removes the local copy; a failed server delete is retried with
            // deleteEventually.
            push.unpinInBackground();
            push.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Dr.e(e.getMessage());
                        push.deleteEventually();
                    }
                }
            });
        } else if (push.getUserReceiver() != null && push.getUserReceiver().equals(ParseCallsUser.getUsername())) {
            // The receiver is set to an empty string rather than removed, and the push is saved
            // with the retry fallback.
            push.setUserReceiver("");
            ParseCalls.saveInBackground(push);
        } else {
            ParseCallsUser.removeSubscriptionByNotifyId(push.getNotifyId());
        }
    }

    public static void queryObjectById(String idPush, GetCallback callback) {
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(MESSAGE_CLASS);
        parseQuery.getInBackground(idPush, callback);
    }

    public static void query(ParseQuery<Push> query, FindCallback<Push> findCallback) {
        query.findInBackground(findCallback);
    }

    public static void queryLocalOrRemote(final Context context, final ParseQuery<Push> query, boolean fromLocal) {
        // The local datastore is used when the device is offline or fromLocal is set; otherwise
        // the server is queried.
        if (!Util.isDeviceOnline(context) || fromLocal) {
            query.fromLocalDatastore();
        }
        query.findInBackground(new FindCallback<Push>() {
            @Override
            public void done(final List<Push> list, ParseException e) {
                if (e != null) {
                    Dr.e(e.getMessage());
                }
                if (list != null) {
                    // Clearing the default pin before pinning the list makes the local datastore
                    // hold just this result, so objects missing from it disappear locally.
                    ParseObject.unpinAllInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            ParseObject.pinAllInBackground(list);
                        }
                    });
                }
                // Posted after an error too, so listeners may receive a null list.
                BaseApplication.getEventBus().post(new ParseQueryFinishedEvent(list));
            }
        });
    }

    public static void queryLocalThenRemote(final Context context, final ParseQuery<Push> query, final boolean fromLocal) {
        Dr.w("online " + Util.isDeviceOnline(context));
        // A copy of the query, so fromLocalDatastore does not apply to the second find below.
        ParseQuery<Push> queryLocal = new ParseQuery<>(query);
        queryLocal.fromLocalDatastore();
        queryLocal.findInBackground(new FindCallback<Push>() {
            @Override
            public void done(final List<Push> list, ParseException e) {
                if (e != null) {
                    Dr.e(e.getMessage());
                }
                if (list != null) {
                    ParseObject.unpinAllInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            ParseObject.pinAllInBackground(list);
                        }
                    });
                }
                // The second query, from the server, runs only when the device is online and fromLocal
                // is false.
                if (Util.isDeviceOnline(context) && !fromLocal) {
                    query.findInBackground(new FindCallback<Push>() {
                        @Override
                        public void done(final List<Push> list, ParseException e) {
                            if (e != null) {
                                Dr.e(e.getMessage());
                            }
                            if (list != null) {
                                ParseObject.unpinAllInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        ParseObject.pinAllInBackground(list);
                                    }
                                });
                            }
                            BaseApplication.getEventBus().post(new ParseQueryFinishedEvent(list));
                        }
                    });
                }
                // Listeners get one event for the local list and, when the server query runs, a
                // second one for the server list, so a single call can produce two updates.
                BaseApplication.getEventBus().post(new ParseQueryFinishedEvent(list));
            }
        });
    }

    /**
     * Looks a push up by object id in the local datastore only, so only pinned objects can be
     * found.
     */
    public static void retrieveLocalObject(String idPush, GetCallback<Push> callback) {
        ParseQuery<Push> parseQuery = ParseQuery.getQuery(MESSAGE_CLASS);
        parseQuery.fromLocalDatastore();
        parseQuery.getInBackground(idPush, callback);
    }
}
