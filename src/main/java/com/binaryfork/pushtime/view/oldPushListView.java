/*
 * A deprecated grid that shows pushes under one of three filters (the user's own, hot categories,
 * or one friend's) and reacts to event-bus events. setupList must run first: it stores the
 * activity and progress view, registers with the bus, builds the adapter over the pushes list and
 * starts the first query. setFilter switches the filter, reloads through getPushes (except for
 * Hot, which loads from the action-bar spinner) and restyles the action bar in setupLayout.
 * Results from a ParseQueryFinishedEvent or from updateAdapterCallback both end in pushesLoaded,
 * which refills the list, fades it in and ends the progress indicator.
 */
package com.binaryfork.pushtime.view;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.IconTitleItem;
import com.binaryfork.pushtime.PushActivityBase;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.adapters.SpinnerObjectAdapter;
import com.binaryfork.pushtime.adapters.oldPushAdapter;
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
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.utils.Categories;
import com.binaryfork.pushtime.utils.Colors;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.Toasts;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of pushes which provides a second
 * loading mode of fetching data from the local parse database.
 */
@Deprecated
public class oldPushListView extends GridView {

    public List<ParseUser> users;
    /**
     * User and Friend each pick a query in getPushes, and every value picks its own title, accent
     * colour and menu set in setupLayout; Hot is loaded only through the spinner that setupHots
     * installs.
     */
    public enum Filter {
        User, Hot, Friend
    }
    protected oldPushAdapter adapter;
    /**
     * Cleared and refilled in place by updateAdapter and shrunk by dismissItem, and never
     * reassigned after setupPushAdapter; each change is followed by an adapter update call.
     */
    protected ArrayList<Push> pushes;
    protected ArrayList<IconTitleItem> pushCategories;
    private LinearLayoutManager mLayoutManager;
    /**
     * The last query started, kept so cancelQuery can stop it before a new query replaces it.
     */
    private ParseQuery<Push> parseQuery;
    private PushActivityBase activity;
    private Filter filter = Filter.User;
    private String friendUserName;
    /**
     * One-shot flag set by the back event: setFilter reads it to skip its own fade-out, getPushes
     * passes it to queryLocalOrRemote and then clears it, so it affects only the next load.
     */
    private boolean loadFromLocalDatabase;
    private View progressView;
    /**
     * Colour resource of the current accent; setupLayout hands both the old and the new value to
     * Colors.changeActionBarByColorId.
     */
    private int accentColorId;

    public oldPushListView(Context context) {
        super(context);
    }

    public oldPushListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public oldPushListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inserts a newly saved push at position 0 only while the user's own list is showing, and only
     * if the list doesn't already contain it and it is not marked as edited.
     */
    public void onEvent(TimestampSavedEvent event) {
        Dr.v("");
        if (filter == Filter.User) {
            if (!pushes.contains(event.push)) {
                if (!event.push.getEdited()) {
                    Dr.v("");
                    adapter.add(event.push, 0);
                }
            }
        }
    }

    /**
     * From Hot or Friend this returns to User: the list fades out first and the filter changes
     * only when the fade ends, with the local flag set so the reload reads locally and setFilter
     * doesn't fade a second time. Under User, the home button toggles the drawer and plain back
     * finishes the activity.
     */
    public void onEvent(OnBackPressedEvent event) {
        Dr.v("");
        if (filter != Filter.User) {
            loadFromLocalDatabase = true;
            fadeOutAndSetFilter(Filter.User);
            activity.showMenuBurger();
        } else if (event.homeButton) {
            activity.showHideDrawer();
        } else {
            this.activity.finish();
        }
    }

    /**
     * Shows the result first, then passes the same list to PushHandler.synchronizeAlarms.
     */
    public void onEvent(ParseQueryFinishedEvent event) {
        Dr.v("");
        pushesLoaded(event.pushes);
        PushHandler.synchronizeAlarms(event.pushes,
                activity.getApplicationContext());
    }

    public void onEvent(UpdateAdapterEvent event) {
        Dr.v("");
        adapter.notifyDataSetChanged();
    }

    public void onEvent(DrawerFriendSelectedEvent event) {
        Dr.v("");
        // Stored before setFilter because getPushes builds the friend query from it and
        // setupLayout puts it in the title.
        friendUserName = event.userName;
        setFilter(Filter.Friend);
        activity.showMenuArrow();
    }

    /**
     * Must be called before the view is used: until then activity and adapter are null, and
     * onAttachedToWindow reads a non-null activity as the sign that setup has happened.
     */
    public void setupList(PushActivityBase activity, View progressView) {
        this.activity = activity;
        this.progressView = progressView;

        // listen to bus events
        BaseApplication.getEventBus().register(this);
        mLayoutManager = new LinearLayoutManager(activity);
        // initialize adapter
        accentColorId = R.color.accent;
        Dr.e("@");
        // The adapter and pushes list must exist before getPushes, because the query results are
        // written into them.
        setupPushAdapter();
        getPushes();
        Dr.e("@");
    }

    /**
     * The bus holds the view only while it is attached; a view set up before is registered again
     * when it comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isRegistered check stops a second registration when setupList already registered the
        // view before it was attached.
        if (activity != null && !BaseApplication.getEventBus().isRegistered(this)) {
            BaseApplication.getEventBus().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before the detach, so bus events no longer reach a view that is off screen.
        BaseApplication.getEventBus().unregister(this);
        super.onDetachedFromWindow();
    }

    protected void setupPushAdapter() {
        Dr.e("@");
        pushes = new ArrayList<>();
        adapter = new oldPushAdapter(activity, pushes, null);
        adapter.setProgressView(progressView);
        Dr.e("@");
        setAdapter(adapter);
        Dr.e("@");
    }

    public void setFilter(Filter filter) {
        // fade the list out and then load it again
        if (!loadFromLocalDatabase)
            fadeOut();
        // Set before getPushes and setupLayout, since both switch on it.
        this.filter = filter;
        if (filter != Filter.Hot) {
            getPushes();
        }
        setupLayout();
        // Progress is started here; pushesLoaded calls onProgressFinished when the data arrives.
        adapter.onProgressStart();
    }


    public void updateAdapter() {
        adapter.sortAndUpdate();
    }

    private void setupLayout() {
        Dr.e("@");
        ActionBar actionBar = activity.getSupportActionBar();
        // Captured before the switch overwrites accentColorId, so the colour change receives both
        // the old and the new accent.
        int previousColorId = accentColorId;
        String actionBarTitle;
        switch (filter) {
            case Hot:
                accentColorId = R.color.accent_orange;
                adapter.setOnSwipeListener(null);
                actionBarTitle = "";
                setupHots();
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.showMenuArrow();
                // Popularity sorting is on only for Hot; the other two filters turn it off again.
                adapter.sortByPopularity = true;
                break;
            case Friend:
                accentColorId = R.color.accent_blue;
                actionBarTitle = "Pushes by " + friendUserName;
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.showMenuArrow();
                adapter.sortByPopularity = false;
                break;
            case User:
            default:
                accentColorId = R.color.accent;
                actionBarTitle = "Pushtime";
                // Turns the navigation mode back to standard, which clears the list mode that
                // setupHots sets for Hot.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                activity.showFab();
                activity.showMenu(R.menu.hot);
                activity.enableDrawer();
                adapter.sortByPopularity = false;
                break;
        }
        actionBar.setTitle(actionBarTitle);
        Colors.changeActionBarByColorId(activity, previousColorId, accentColorId);
    }

    private void getPushes() {
        // Any running query is cancelled before parseQuery is replaced by a new one.
        cancelQuery();
        switch (this.filter) {
            case User:
            // Hot also lands here and would load the user's pushes, so setFilter never calls this
            // method for Hot.
            default: // User is default
                parseQuery = ParseQueries.userPushesQuery();
                ParseCalls.queryLocalOrRemote(activity.getApplicationContext(), parseQuery,
                        loadFromLocalDatabase);
                break;
            case Friend:
                parseQuery = ParseQueries.friendPushesQuery(friendUserName);
                ParseCalls.query(parseQuery, updateAdapterCallback());
                break;
        }
        // Cleared after the query starts, so later loads go back to the normal path.
        loadFromLocalDatabase = false;
    }

    private void setupHots() {
        this.activity.getSupportActionBar().setHomeButtonEnabled(true);
        this.activity.getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_LIST);
        // "Popular" is inserted at index 0, so spinner positions count from it, and categoryQuery
        // receives the same list with that entry in it; position 0 therefore selects Popular.
        final ArrayList<IconTitleItem> hotCategories = Categories
                .iconTitleItems(activity.getApplicationContext());
        hotCategories.add(0,
                new IconTitleItem("Popular",
                        R.drawable.google_1f525));
        SpinnerObjectAdapter spinnerAdapter = new SpinnerObjectAdapter(
                activity, hotCategories);
        spinnerAdapter.titleLayoutId = R.layout.push_category_title_white;
        spinnerAdapter.itemLayoutId = R.layout.puch_categoty_spinner_item;
        ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                // Each spinner selection cancels the previous query, starts the category query,
                // shows progress and fades the list out; updateAdapterCallback then fades it back
                // in.
                cancelQuery();
                parseQuery = ParseQueries.categoryQuery(hotCategories,
                        position);
                ParseCalls.query(parseQuery, updateAdapterCallback());
                adapter.onProgressStart();
                fadeOut();
                return true;
            }
        };
        activity.getSupportActionBar().setListNavigationCallbacks(
                spinnerAdapter, navigationListener);
    }

    private void cancelQuery() {
        if (parseQuery != null) {
            try {
                parseQuery.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void fadeOut() {
        Animations.fadeOut(this);
    }

    public void fadeIn() {
        Animations.fadeIn(this);
    }

    private void fadeOutAndSetFilter(final Filter filter) {
        // The filter changes only in onAnimationEnd, so the new layout and query start after the
        // list is fully hidden.
        Animations.fadeOut(this, new Animator.AnimatorListener() {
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

    private FindCallback<Push> updateAdapterCallback() {
        return new FindCallback<Push>() {
            @Override
            public void done(List<Push> parseObjects, ParseException e) {
                // On error only the message is logged; pushesLoaded is not called, so the list is
                // not faded in and progress is not finished.
                if (e != null) {
                    Dr.e(e.getMessage());
                } else {
                    pushesLoaded(parseObjects);
                }
            }
        };
    }

    private void pushesLoaded(List<Push> pushes) {
        updateAdapter(pushes);
        fadeIn();
        adapter.onProgressFinished();
    }

    private void updateAdapter(List<Push> parseObjects) {
        // Replaces the contents rather than appending; an empty result leaves an empty grid before
        // sorting and updating.
        pushes.clear();
        pushes.addAll(parseObjects);
        adapter.sortAndUpdate();
    }

    protected void setSwipeToDismiss() {
    }

    private void setSwipeToDismissCustom() {
    }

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

    /**
     * The alarm is cancelled and the push deleted before it leaves the list, since both read
     * pushes.get(position). The position must be a valid index.
     */
    private void dismissItem(int position) {
        Dr.e("onDismiss");
        Dr.ia("timestamps", pushes.size());
        Dr.ia("adapter timestamps", pushes.get(position));
        PushHandler.cancelAlarm(pushes.get(position), activity.getApplicationContext());
        ParseCalls.deletePush(pushes.get(position));
        pushes.remove(position);
        adapter.notifyDataSetChanged();
    }

    /** Called when a push item gets selected. */
    private void clickItem(int position, View view) {
        // position must be a valid index into pushes.
        Push push = pushes.get(position);
        String pushNotifyId = push.getNotifyId();
        switch (filter) {
            // Toggles the current user's subscription: if the stored pushes already contain this
            // notify id, it unsubscribes, removes the user from the push's subscribers, saves and
            // cancels the alarm; otherwise it subscribes, adds the user, saves and schedules an
            // alarm.
            case Hot:
                if (ParseCallsUser.hasPushes() && ParseCallsUser.getPushes().contains(pushNotifyId)) {
                    ParseCallsUser.removeSubscriptionByNotifyId(pushNotifyId);
                    push.removeSubscriber(ParseCallsUser.getUsername());
                    ParseCalls.saveEventually(push);
                    PushHandler.cancelAlarm(push, activity.getApplicationContext());
                } else {
                    ParseCallsUser.addSubscriptionByNotifyId(pushNotifyId);
                    push.addSubscriber();
                    ParseCalls.saveEventually(push);

                    // add alarm for subscribed push with static method
                    PushHandler.addAlarmFromPush(push, activity.getApplicationContext());
                }
                // make sure to update this adapter immediately
                adapter.updateSubscribedPushes();
                // Refreshes the subscribed set first so the redraw shows the new subscription
                // state.
                adapter.notifyDataSetChanged();
                break;
            case User:
                // Only pushes with no receiver and category 0 can be edited; any other push shows
                // a toast and plays a shake animation on the tapped view. Friend has no case here,
                // so a tap does nothing under that filter.
                if (TextUtils.isEmpty(push.getUserReceiver())
                        && push.getCategory() == 0) {
                    // only allow to edit personal pushes for now
                    ParseCalls.pinInBackground(push);
                    // xy[1] holds the tapped view's vertical position in the window, which
                    // editPush receives along with the push.
                    int[] xy = new int[2];
                    view.getLocationInWindow(xy);
                    activity.editPush(push, xy[1]);
                } else {
                    Toasts.show(activity, "You can't edit shared pushes.");
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                    view.startAnimation(animation);
                }
                break;
        }
    }

}
