/*
 * Builds ParseQuery objects over the timestamp class, which is the name Push is registered under,
 * so results come back typed as Push. Each method only assembles constraints and returns the query
 * unexecuted; callers choose when and how to run it. Several methods read
 * ParseUser.getCurrentUser() while building, so they need a logged-in user at that point.
 */
package com.binaryfork.pushtime.network;

import com.binaryfork.pushtime.IconTitleItem;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ParseQueries {

    /**
     * Combines up to three alternatives with ParseQuery.or: pushes whose userid is the current
     * user's object id, pushes addressed to the current username, and, only when
     * ParseCallsUser.hasPushes() is true, pushes whose notify_id is in ParseCallsUser.getPushes().
     */
    public static ParseQuery<Push> userPushesQuery() {
        ParseQuery<Push> queryMessages = ParseQuery.getQuery("timestamp");
        queryMessages.whereEqualTo("userid", ParseUser.getCurrentUser().getObjectId());

        // Pushes sent to the current user by others
        ParseQuery<Push> queryReceivedMessages = ParseQuery.getQuery("timestamp");
        queryReceivedMessages.whereEqualTo("receiverusername", ParseUser.getCurrentUser().getUsername());

        List<ParseQuery<Push>> queries = new ArrayList<>();
        queries.add(queryMessages);
        queries.add(queryReceivedMessages);

        if (ParseCallsUser.hasPushes()) {
            ParseQuery<Push> queryUserPushes = ParseQuery.getQuery("timestamp");
            queryUserPushes.whereContainedIn(Push.NOTIFY_ID, ParseCallsUser.getPushes());
            queries.add(queryUserPushes);
        }

        return ParseQuery.or(queries);
    }

    public static ParseQuery<Push> archiveQuery() {
        ParseQuery<Push> query = ParseQuery.getQuery("timestamp");
        query.whereEqualTo(Push.USERID, ParseUser.getCurrentUser().getObjectId());
        query.whereEqualTo(Push.ARCHIVED, true);
        return query;
    }

    public static ParseQuery<Push> hotPushesQuery() {
        ParseQuery<Push> query = ParseQuery.getQuery("timestamp");
        query.whereEqualTo(Push.PUBLIC, true);
        return query;
    }

    public static ParseQuery<Push> friendPushesQuery(String friendUserName) {
        ParseQuery<Push> query = ParseQuery.getQuery("timestamp");
        query.whereEqualTo(Push.USERNAME, friendUserName);
        return query;
    }

    public static ParseQuery<Push> categoryQuery(ArrayList<IconTitleItem> hotCategories, int position) {
        ParseQuery<Push> query = ParseQuery.getQuery("timestamp");
        query.whereEqualTo(Push.PUBLIC, true);
        // Positions 0 and 8 skip the category filter and return public alarm pushes of every
        // category; any other position, say 3, adds category equal to
        // hotCategories.get(3).getId(), so position must be a valid index into the list.
        if (position != 0 && position != 8) {
            query.whereEqualTo("category", hotCategories.get(position).getId());
        }
        query.whereEqualTo(Push.HAS_ALARM, true);

        query.setLimit(30);
        return query;
    }

    public static ParseQuery<ParseUser> usersByEmailQuery(ArrayList<String> emails) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        return query.whereContainedIn("email", emails);
    }

    public static ParseQuery<Push> places() {
        // Copies made by PushManager.sharePush are flagged copied, so the last clause keeps them
        // off the map results even when they carry a location.
        return ParseQuery.<Push>getQuery("timestamp")
                .whereExists(Push.LOCATION)
                .whereEqualTo(Push.PUBLIC, true)
                .whereNotEqualTo(Push.COPIED, true);
    }
}
