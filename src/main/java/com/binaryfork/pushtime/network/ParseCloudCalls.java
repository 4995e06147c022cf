/*
 * Sends requests to named Parse Cloud functions, each built as a string-keyed parameter map and
 * started with callFunctionInBackground so the caller never waits on the network. The
 * session-token call hands its result to a callback supplied by the caller. The push and email
 * calls pass the result and any ParseException message to Dr inside their own anonymous callbacks.
 * Sender details for the email calls are read from ParseCallsUser at call time.
 */
package com.binaryfork.pushtime.network;

import com.binaryfork.pushtime.ContactsActivity;
import com.binaryfork.pushtime.utils.Dr;
import com.google.gson.Gson;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.List;

public class ParseCloudCalls {

    /**
     * Runs in the background; the callback gets the session token, or the failure.
     */
    public static void getUserSession(HashMap<String, Object> params, FunctionCallback<String> callback) {
        ParseCloud.callFunctionInBackground("getUserSessionToken", params, callback);
    }

    /**
     * The JSON payload goes to the cloud as an opaque string under jsonData; nothing here parses
     * or checks it.
     */
    public static void sendPushToFriend(String json, String receiverUsername) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("recipientUserName", receiverUsername);
        params.put("jsonData", json);

        ParseCloud.callFunctionInBackground("sendPushToUser", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {
                Dr.w(success);
                if (e != null) {
                    Dr.e(e.getMessage());
                }
            }
        });

        // Runs right after the call is queued, so it never waits for or reflects the cloud result.
        Dr.w(json);
    }

    public static void sendEmailInvites(List<ContactsActivity.ReceiverGson> receiversEmailsNames) {
        // The whole receiver list is flattened into one JSON string, so the cloud function gets a
        // single friends parameter rather than a list; an empty list becomes "[]".
        String jsonFriends = new Gson().toJson(receiversEmailsNames);

        HashMap<String, Object> params = new HashMap<>();
        params.put("fromuser", ParseCallsUser.getUsername());
        params.put("friends", jsonFriends);

        ParseCloud.callFunctionInBackground("sendEmailToUser", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {
                Dr.w(success);
                if (e != null) {
                    Dr.e(e.getMessage());
                    Dr.e(e.getStackTrace());
                }
            }
        });
    }


    public static void sendEmailPush(Push push) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", ParseCallsUser.getUsername());
        params.put("email", ParseCallsUser.getEmail());
        params.put("text", push.getText());

        ParseCloud.callFunctionInBackground("sendEmailPush", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {
                Dr.w(success);
                if (e != null) {
                    Dr.e(e.getMessage());
                    Dr.e(e.getStackTrace());
                }
            }
        });
    }
}
