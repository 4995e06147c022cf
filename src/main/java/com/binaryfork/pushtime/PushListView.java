/*
 * Shows a list of pushes under one of five filters: the user's own, hot by category, a friend's,
 * expired, or by color. setupList must run first: it registers on the event bus, builds the
 * adapter with undo swipe and loads the user's pushes. setFilter fades the list out, starts a
 * query (getPushes, or for Hot the category spinner in setupHots) and restyles the action bar and
 * adapter in setupLayout. Results come back through updateAdapterCallback or the
 * ParseQueryFinishedEvent handler, both ending in pushesLoaded, which refills the pushes list by
 * alarm time and fades back in. Back press returns any other filter to User.
 */
package com.binaryfork.pushtime;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.binaryfork.pushtime.adapters.PushAdapter;
import com.binaryfork.pushtime.adapters.SpinnerObjectAdapter;
import com.binaryfork.pushtime.animations.Animations;
import com.binaryfork.pushtime.bus.DrawerFriendSelectedEvent;
import com.binaryfork.pushtime.bus.OnBackPressedEvent;
import com.binaryfork.pushtime.bus.ParseQueryFinishedEvent;
import com.binaryfork.pushtime.bus.TimestampSavedEvent;
import com.binaryfork.pushtime.bus.UpdateAdapterEvent;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.ParseQueries;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.network.PushManager;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.utils.Categories;
import com.binaryfork.pushtime.utils.Colors;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.Toasts;
import com.binaryfork.pushtime.utils.ViewMover;
import com.binaryfork.pushtime.view.ViewHolder;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class PushListView extends PushListBase {
    // Helpers
    private PushActivityBase activity;
    protected PushAdapter adapter;
    private Filter filter = Filter.User;
    private String friendUserName;
    public List<ParseUser> users;
    private View progressView;
    // Variables
    private SimpleSwipeUndoAdapter undoAdapter;
    /**
     * Replaced with a new list by setupPushAdapter; removeUndos keeps the current one.
     */
    protected ArrayList<Push> pushes;

    /**
     * One-shot flag read and reset by getPushes; while it is set, setFilter skips its own
     * fade-out.
     */
    private boolean loadFromLocalDatabase;
    private int accentColor;
    // Parse queries
    private boolean loadPopularExpired;
    /**
     * The latest query, kept so that it can be cancelled before the next one starts.
     */
    private ParseQuery<Push> parseQuery;

    public PushListView(Context context) {
        super(context);
    }

    public PushListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PushListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*******************************************************************************************************************
     * Public
     *******************************************************************************************************************/
    public void onEvent(TimestampSavedEvent event) {
        Dr.v(filter == Filter.User);
        Dr.v(!event.push.getEdited());
        Dr.v(!pushes.contains(event.push));
        // Adds a newly saved push only in the User filter, when it is not already listed and is
        // not an edit; an empty list goes through adapter.add, otherwise the list's insert, then
        // the list scrolls to the top.
        if (filter == Filter.User && !pushes.contains(event.push) && !event.push.getEdited()) {
            if (pushes.size() == 0) {
                adapter.add(0, event.push);
            } else {
                insert(0, event.push);
            }
            Dr.v("");
            smoothScrollToPosition(0);
            adapter.notifyDataSetChanged();
            requestLayout();
        }
    }

    public void onEvent(OnBackPressedEvent event) {
        Dr.v("");
        // The flag is set before the fade, so when setFilter runs at the end of the fade it skips
        // a second fade-out and getPushes reads local data.
        if (filter != Filter.User) {
            loadFromLocalDatabase = true;
            fadeOutAndSetFilter(Filter.User);
            activity.enableArrowAnimation();
            activity.showMenuBurger();
        } else if (event.homeButton) {
            activity.showHideDrawer();
        } else {
            activity.finish();
        }
    }

    public void onEvent(ParseQueryFinishedEvent event) {
        Dr.v("");
        // After the list is filled, the alarms are synchronized with the same loaded pushes.
        pushesLoaded(event.pushes);
        PushHandler.synchronizeAlarms(event.pushes, activity.getApplicationContext());
    }

    public void onEvent(UpdateAdapterEvent event) {
        Dr.v("");
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
    }

    public void onEvent(DrawerFriendSelectedEvent event) {
        Dr.v("");
        // Must be set before setFilter, since both the friend query and the action bar title read
        // it.
        this.friendUserName = event.userName;
        setFilter(Filter.Friend);
        activity.showMenuArrow();
    }

    /**
     * Setup list view
     */
    public void setupList(PushActivityBase activity, View progressView) {
        this.activity = activity;
        this.progressView = progressView;
        // Registration lets the onEvent handlers receive events from the bus.
        BaseApplication.getEventBus().register(this);
        accentColor = getResources().getColor(R.color.accent);
        // The adapter must exist before getPushes, since the results are written into it.
        setupPushAdapter(true);
        getPushes();
    }

    /**
     * With undo, the list's adapter ends up as the undo wrapper around adapter; without it, the
     * plain adapter with swipe dismissal off.
     */
    public void setupPushAdapter(boolean enableUndo) {
        pushes = new ArrayList<Push>();
        adapter = new PushAdapter(activity, pushes);
        adapter.setProgressView(progressView);
        setAdapter(adapter);
        if (enableUndo) {
            setupUndoAdapter();
        } else {
            setAdapter(adapter);
            disableSwipeToDismiss();
        }
    }

    /**
     * Keeps the current pushes but builds a new PushAdapter and undo wrapper around it; Expired
     * and Color use this instead of setupPushAdapter.
     */
    public void removeUndos() {
        adapter = new PushAdapter(activity, pushes);
        adapter.setProgressView(progressView);
        setAdapter(adapter);
        setupUndoAdapter();

    }

    private void setupUndoAdapter() {
        // Each dismissal removes the push through dismissItem, going from the highest position
        // down so the remaining indices stay valid.
        undoAdapter = new SimpleSwipeUndoAdapter(adapter, activity, new OnDismissCallback() {
            @Override
            public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    dismissItem(position);
                }
            }
        });
        setAdapter(undoAdapter);
        enableSimpleSwipeUndo();
    }

    /**
     * Order matters: the query starts before setupLayout, which can replace adapter, so
     * onProgressStart is called on the adapter setupLayout leaves.
     */
    public void setFilter(Filter filter) {
        if (!loadFromLocalDatabase) {
            fadeOut();
        }
        this.filter = filter;
        /** If its expired or color so load local database*/
        if (filter == Filter.Expired || filter == Filter.Color) {
            // Expired and Color fall into the default branch of getPushes, loading the user's
            // pushes, which updateAdapter then filters.
            loadFromLocalDatabase = true;
        }
        // Hot sends no query here; the spinner that setupHots installs queries when an entry is
        // selected.
        if (filter != Filter.Hot) {
            getPushes();
        } else {
            setupHots();
        }
        setupLayout();
        adapter.onProgressStart();
    }

    public void updateAdapter() {
        adapter.sortAndUpdate();
    }

    private void setupLayout() {
        final ActionBar actionBar = activity.getSupportActionBar();
        // The old accent is kept so the action bar can change from it to the new one.
        final int previousColor = accentColor;
        String actionBarTitle;
        // Each filter sets the accent, the adapter, the title and the activity controls: Hot and
        // Friend use a plain adapter without swipe, Expired and Color keep the pushes via
        // removeUndos, and User rebuilds with undo.
        switch (filter) {
            case Hot:
                accentColor = getResources().getColor(R.color.accent_cyan);
                setupPushAdapter(false);
                actionBarTitle = "";
                activity.hideFab();
                activity.clearMenu();
                activity.showMapIcon();
                activity.disableDrawer();
                activity.showMenuArrow();
                adapter.sortByPopularity = true;
                break;
            case Friend:
                accentColor = getResources().getColor(R.color.accent_blue);
                setupPushAdapter(false);
                actionBarTitle = "Pushes by " + friendUserName;
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.showMenuArrow();
                adapter.sortByPopularity = false;
                break;
            case Expired:
                accentColor = getResources().getColor(R.color.accent_gray);
                removeUndos();
                actionBarTitle = getContext().getString(R.string.pushes_expired);
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.disableArrowAnimation();
                adapter.sortByPopularity = false;
                break;
            case Color:
                // The color and its name live on the enum constant, which exists once per process,
                // so they must be set on Filter.Color before setFilter(Filter.Color).
                accentColor = filter.color;
                actionBarTitle = filter.colorName;
                removeUndos();
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.disableArrowAnimation();
                adapter.sortByPopularity = false;
                break;
            default:
                accentColor = getResources().getColor(R.color.accent);
                setupPushAdapter(true);
                actionBarTitle = "Pushtime";
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                activity.showFab();
                activity.showMenu(R.menu.hot);
                activity.enableDrawer();
                adapter.sortByPopularity = false;
                break;
        }
        actionBar.setTitle(actionBarTitle);
        Colors.changeActionBar(activity, previousColor, accentColor);
    }

    private void getPushes() {
        // Stops the earlier query before parseQuery is replaced.
        cancelQuery();
        switch (filter) {
            case Hot:
                parseQuery = ParseQueries.hotPushesQuery();
                ParseCalls.query(parseQuery, updateAdapterCallback());
                break;
            case Friend:
                parseQuery = ParseQueries.friendPushesQuery(friendUserName);
                ParseCalls.query(parseQuery, updateAdapterCallback());
                break;
            default:
                // query the user's pushes, local or remote
                parseQuery = ParseQueries.userPushesQuery();
                // No callback is passed here, unlike the Hot and Friend branches.
                ParseCalls.queryLocalOrRemote(activity.getApplicationContext(), parseQuery, loadFromLocalDatabase);
                break;
        }
        // Cleared after every load, so the local source is used for one load only.
        loadFromLocalDatabase = false;
    }


    private void setupHots() {
        // Switches the action bar to list navigation, showing the category spinner.
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        final ArrayList<IconTitleItem> hotCategories = Categories.iconTitleItems(activity.getApplicationContext());
        // Popular is entry 0 and expired pushes the last entry; e.g. with five categories there
        // are seven entries and position 6 is expired.
        hotCategories.add(0, new IconTitleItem("Popular", R.drawable.google_1f525));
        hotCategories.add(new IconTitleItem(activity.getString(R.string.expired_pushes), R.drawable.ic_history));
        final SpinnerObjectAdapter spinnerAdapter = new SpinnerObjectAdapter(activity, hotCategories);
        spinnerAdapter.titleLayoutId = R.layout.push_category_title_white;
        spinnerAdapter.itemLayoutId = R.layout.puch_categoty_spinner_item;
        ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                cancelQuery();
                // Set before the query so that the result of this selection is filtered as
                // expired.
                loadPopularExpired = position == hotCategories.size() - 1;
                parseQuery = ParseQueries.categoryQuery(hotCategories, position);
                ParseCalls.query(parseQuery, updateAdapterCallback());
                adapter.onProgressStart();
                fadeOut();
                return true;
            }
        };
        activity.getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, navigationListener);
    }

    private void cancelQuery() {
        if (parseQuery != null) {
            // A failed cancel is printed and ignored so the new query still starts.
            try {
                parseQuery.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Which pushes the list view shows
     */
    public enum Filter {
        User,
        Hot,
        Friend,
        Expired,
        Color;

        /**
         * Mutable fields on the constant, read by setupLayout and updateAdapter.
         */
        public int color;
        public String colorName;
    }

    /**
     * Fade the list view when is changing the items
     */
    public void fadeOut() {
        Animations.fadeOut(this);
    }

    public void fadeIn() {
        Animations.fadeIn(this);
    }

    /**
     * setFilter runs only when the fade-out ends; a cancelled animation does not count as ended
     * here.
     */
    private void fadeOutAndSetFilter(final Filter filter) {
        Animations.fadeOut(PushListView.this, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setFilter(filter);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Callback after push query
     */
    private FindCallback<Push> updateAdapterCallback() {
        return new FindCallback<Push>() {
            @Override
            public void done(List<Push> parseObjects, ParseException e) {
                // On error the list keeps its old contents; the error is shown and the progress
                // finished.
                if (e != null) {
                    Dr.e(e.getMessage());
                    Toasts.showError(activity, e);
                    fadeIn();
                    adapter.onProgressFinished();
                } else {
                    pushesLoaded(parseObjects);
                }
            }
        };
    }

    /**
     * Refills the list, fades it back in and ends the progress display, in that order.
     */
    private void pushesLoaded(List<Push> pushes) {
        updateAdapter(pushes);
        fadeIn();
        adapter.onProgressFinished();
    }

    /**
     * Update the adapter values
     */
    private void updateAdapter(List<Push> parseObjects) {
        // The list is emptied first, then refilled from the results in one of three modes.
        pushes.clear();
        if (filter == Filter.Expired || loadPopularExpired) {
            for (Push push : parseObjects) {
                // Expired mode keeps one-time pushes (no week days) whose nonzero alarm time is at
                // or before now. Example: an alarm 1000 ms in the past is kept; a push with alarm
                // 0 or with week days is dropped.
                if (TextUtils.isEmpty(push.getWeekDaysAlarmString()) && push.getAlarmDate() != 0 &&
                        push.getAlarmDate() <= System.currentTimeMillis()) {
                    pushes.add(push);
                }
            }
        } else {
            if (filter == Filter.Color) {
                for (Push push : parseObjects) {
                    // Color mode keeps only pushes whose color equals the filter's color exactly.
                    if (push.getColor() == filter.color) {
                        pushes.add(push);
                    }
                }
            } else {
                // skip one-time pushes whose alarm already passed
                for (Push push : parseObjects) {
                    // Default mode drops one-time pushes whose alarm time is strictly before now;
                    // pushes without a date (0) and repeating pushes stay.
                    if (TextUtils.isEmpty(push.getWeekDaysAlarmString()) && push.getAlarmDate() != 0 &&
                            push.getAlarmDate() < System.currentTimeMillis()) {
                        continue;
                    }
                    pushes.add(push);
                }
            }
        }
        adapter.sortAndUpdate();
        // The expired choice applies to one result only.
        loadPopularExpired = false;
    }

    /*******************************************************************************************************************
     * List view Items
     *******************************************************************************************************************/
    private ViewHolder.OnSwipeListener getOnSwipeListener() {
        return new ViewHolder.OnSwipeListener() {
            @Override
            public void onSwipeLeft(int position) {
                dismissItem(position);
            }

            @Override
            public void onSwipeRight(int position) {
                dismissItem(position);
            }
        };
    }

    @Override
    protected void dismissItem(int position) {
        // The push is read before it is removed, since the removal shifts later indices; its alarm
        // is cancelled, the push deleted through ParseCalls, then dropped from the list.
        PushHandler.cancelAlarm(pushes.get(position), activity.getApplicationContext());
        ParseCalls.deletePush(pushes.get(position));
        pushes.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void clickItem(int position, View view) {
        Push push = pushes.get(position);
        // In the User filter only the push's owner can edit it; others get a toast and a shake.
        // The owner's push is pinned and opened for editing at its card's center. In the Hot
        // filter a click shares the push; other filters ignore clicks.
        if (filter == Filter.User) {
            if (!push.getUsername().equals(ParseCallsUser.getUsername())) {
                Toasts.show(
                        activity,
                        getContext().getString(R.string.alert_toast_cant_edit_public_push)
                );
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                view.startAnimation(animation);
            } else {
                ParseCalls.pinInBackground(push);
                int y = ViewMover.getPushCardCenter(view);
                activity.editPush(push, y);
            }
        } else if (filter == Filter.Hot) {
            PushManager.sharePush(push, activity, view);
        }
    }
}
