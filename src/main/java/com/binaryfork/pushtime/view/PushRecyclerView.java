/*
 * Shows a list of pushes in a RecyclerView and switches it between the user list and the hot,
 * friend, expired and color lists. setupList must run first: it stores the activity, registers on
 * the event bus, builds the adapter over the shared pushes list and starts the first load. A
 * filter change cancels any running query, starts a new one (Hot waits for a spinner pick) and
 * recolors the action bar. Results pass through pushesLoaded, which filters them by alarm state or
 * color into pushes, sorts them and fades the list back in. Bus events add saved pushes, handle
 * back presses and friend picks, and feed in finished queries, while touches go to clickItem or
 * dismissItem.
 */
package com.binaryfork.pushtime.view;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.IconTitleItem;
import com.binaryfork.pushtime.PushActivityBase;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.adapters.PushRecyclerAdapter;
import com.binaryfork.pushtime.adapters.SpinnerObjectAdapter;
import com.binaryfork.pushtime.animations.Animations;
import com.binaryfork.pushtime.animations.GarageDoorItemAnimator;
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
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class PushRecyclerView extends RecyclerView {

    /**
     * Starts as User, so the first load and the swipe setup in setupList both see the user list.
     */
    private Filter filter = Filter.User;
    protected PushRecyclerAdapter adapter;

    private PushActivityBase activity;
    /**
     * Null until setupList runs, and every method that indexes into it assumes that setup has
     * happened.
     */
    protected ArrayList<Push> pushes;

    private LinearLayoutManager mLayoutManager;
    /**
     * Holds the current action bar accent, so setupLayout can animate from the old color to the
     * new one.
     */
    private int accentColor;

    /**
     * Holds only the latest request, and cancelQuery stops it before a new query replaces it.
     */
    private ParseQuery<Push> parseQuery;
    protected ArrayList<IconTitleItem> pushCategories;
    /**
     * This is a one-shot flag: back presses and the Expired and Color filters set it, and the next
     * getPushes uses it and then resets it.
     */
    private boolean loadFromLocalDatabase;
    /**
     * True only after the last item of the hot spinner is picked, and it makes updateAdapter keep
     * expired pushes.
     */
    private boolean loadPopularExpired;
    /**
     * getPushes and setupLayout both read this, so it must be set before setFilter(Filter.Friend).
     */
    private String friendUserName;
    public List<ParseUser> users;
    private View progressView;

    /*===================================== Init ======================================*/

    public PushRecyclerView(Context context) {
        super(context);
    }

    public PushRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PushRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*===================================== Bus ======================================*/

    public void onEvent(TimestampSavedEvent event) {
        Dr.v("");
        // Only a new, unedited push on the user list is inserted at the top and scrolled to. Edits
        // and other filters leave the list as it is.
        if (filter == Filter.User && !pushes.contains(event.push) && !event.push.getEdited()) {
            Dr.v("");
            adapter.add(event.push, 0);
            scrollToPosition(0);
        }
    }

    public void onEvent(OnBackPressedEvent event) {
        Dr.v("");
        // Leaving any other filter goes back to the user list, reloaded from the local database.
        // Setting the flag first also keeps setFilter from fading out a second time after
        // fadeOutAndSetFilter has already faded.
        if (filter != Filter.User) {
            loadFromLocalDatabase = true;
            fadeOutAndSetFilter(Filter.User);
            activity.enableArrowAnimation();
            activity.showMenuBurger();
        } else {
            // On the user list, the home button toggles the drawer and back finishes the activity.
            if (event.homeButton) {
                activity.showHideDrawer();
            } else {
                activity.finish();
            }
        }
    }

    public void onEvent(ParseQueryFinishedEvent event) {
        Dr.v("");
        // Results go into the list first, and then alarms are synchronized with the same loaded
        // pushes.
        pushesLoaded(event.pushes);
        PushHandler.synchronizeAlarms(event.pushes, activity.getApplicationContext());
    }

    public void onEvent(UpdateAdapterEvent event) {
        Dr.v("");
        // Redraws all rows without reloading or refiltering the list.
        adapter.notifyDataSetChanged();
    }

    public void onEvent(DrawerFriendSelectedEvent event) {
        Dr.v("");
        // Stored before setFilter because the friend query and the action bar title both read it.
        friendUserName = event.userName;
        setFilter(Filter.Friend);
        activity.showMenuArrow();
    }

    /*===================================== Adapter ======================================*/

    public void setupList(PushActivityBase activity, View progressView) {
        // Must run before any other call here, since activity, adapter and pushes stay null until
        // then.
        this.activity = activity;
        this.progressView = progressView;
        BaseApplication.getEventBus().register(this);
        this.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(activity);
        setLayoutManager(mLayoutManager);
        setItemAnimator(new GarageDoorItemAnimator());
        // Starting accent, which is the from-color of the first setupLayout transition.
        accentColor = getResources().getColor(R.color.accent);
        Dr.e("@");
        // The adapter and pushes must exist before getPushes, because a finished load writes into
        // both.
        setupPushAdapter();
        getPushes();
        setSwipeToDismissCustom();
        Dr.e("@");
    }

    /**
     * The bus holds the view only while it is attached; a view set up before is registered again
     * when it comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (activity != null && !BaseApplication.getEventBus().isRegistered(this)) {
            BaseApplication.getEventBus().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        BaseApplication.getEventBus().unregister(this);
        super.onDetachedFromWindow();
    }

    /*===================================== Adapter ======================================*/

    protected void setupPushAdapter() {
        Dr.e("@");
        // The adapter is given this same list, so clearing or removing from pushes changes what the
        // adapter shows.
        pushes = new ArrayList<>();
        adapter = new PushRecyclerAdapter(activity, pushes, getOnItemClickListener());
        adapter.setProgressView(progressView);
        Dr.e("@");
        setAdapter(adapter);
        Dr.e("@");
    }

    /*===================================== Filter ======================================*/

    public static enum Filter {
        /**
         * color is one mutable field on the constant, shared by every user of Filter.Color. It
         * must hold the wanted color before setFilter(Filter.Color), since setupLayout and
         * updateAdapter read it.
         */
        User, Hot, Friend, Expired, Color;
        public int color;
    }

    public void setFilter(Filter filter) {
        // Skipped when a local load is pending, which is the back-press path, where
        // fadeOutAndSetFilter has already faded the list.
        if (loadFromLocalDatabase == false) {
            fadeOut();
        }
        this.filter = filter;

        // Expired and Color lists load from local data. The flag is set after the fade check, so
        // these filters still fade out.
        if (filter == Filter.Expired || filter == Filter.Color) {
            loadFromLocalDatabase = true;
        }

        // Hot starts no query here, and its load begins when a spinner item is picked.
        if (filter != Filter.Hot) {
            getPushes();
        } else {
            setupHots();
        }
        // Layout and progress state are updated only after the load has been started.
        setupLayout();
        adapter.onProgressStart();
    }

    public void updateAdapter() {
        // Re-sorts and refreshes the current list without making a new query.
        adapter.sortAndUpdate();
    }

    private void setupLayout() {
        Dr.e("@");
        ActionBar actionBar = activity.getSupportActionBar();
        // Saved before the switch so the action bar color moves from the old accent to the new
        // one.
        int previousColor = accentColor;
        String actionBarTitle;

        switch (filter) {
            case Friend:
                accentColor = getResources().getColor(R.color.accent_blue);
                actionBarTitle = "Pushes by " + friendUserName;
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.showMenuArrow();
                adapter.sortByPopularity = false;
                break;
            case Hot:
                accentColor = getResources().getColor(R.color.accent_orange);
                adapter.setOnSwipeListener(null);
                // The hot view uses the list navigation that setupHots sets up, so the title is
                // left empty.
                actionBarTitle = "";
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.showMenuArrow();
                adapter.sortByPopularity = true;
                break;
            case Expired:
                accentColor = getResources().getColor(R.color.accent_gray);
                adapter.setOnSwipeListener(null);
                actionBarTitle = getContext().getString(R.string.pushes_expired);
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.disableArrowAnimation();
                adapter.sortByPopularity = false;
                break;
            case Color:
                accentColor = filter.color;

                adapter.setOnSwipeListener(null);
                // The title is the decimal text of the color int.
                actionBarTitle = "" + filter.color;
                activity.hideFab();
                activity.clearMenu();
                activity.disableDrawer();
                activity.disableArrowAnimation();
                adapter.sortByPopularity = false;
                break;
            default:
                accentColor = getResources().getColor(R.color.accent);
                actionBarTitle = "Pushtime";
                // Restores standard navigation, undoing the list mode that setupHots turns on.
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

    /*===================================== Advanced Filter ======================================*/

    private void getPushes() {
        // Any earlier request is cancelled first, so only one query is held in parseQuery at a
        // time.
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
                parseQuery = ParseQueries.userPushesQuery();
                // Unlike the two branches above, no FindCallback is passed here, and the one-shot
                // local flag goes along instead.
                ParseCalls.queryLocalThenRemote(activity.getApplicationContext(), parseQuery, loadFromLocalDatabase);
        }
        // The local-database request applies to one load only, and the expired entry of the hot
        // spinner to hot loads only.
        loadFromLocalDatabase = false;
        loadPopularExpired = false;
    }

    private void setupHots() {

        // Switches the action bar to list navigation so the categories show as a spinner.
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        final ArrayList<IconTitleItem> hotCategories = Categories.iconTitleItems(activity.getApplicationContext());
        // Popular goes first and expired goes last, so the expired entry is always at size() - 1.
        // For example, if Categories returns five items, the list has seven and position 6 is the
        // expired entry.
        hotCategories.add(0, new IconTitleItem("Popular", R.drawable.google_1f525));
        hotCategories.add(new IconTitleItem(activity.getString(R.string.expired_pushes), R.drawable.ic_history));

        final SpinnerObjectAdapter spinnerAdapter = new SpinnerObjectAdapter(activity, hotCategories);
        spinnerAdapter.titleLayoutId = R.layout.push_category_title_white;
        spinnerAdapter.itemLayoutId = R.layout.puch_categoty_spinner_item;
        ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                // Each pick cancels the running query and starts a category query. The list fades
                // out and progress restarts until the callback fills the list again.
                cancelQuery();
                loadPopularExpired = position == hotCategories.size() - 1; // last item is expired push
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
        // Only the latest query is tracked. A failure to cancel is printed and ignored, so the new
        // load still starts.
        if (parseQuery != null) {
            try {
                parseQuery.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*===================================== Fade ======================================*/

    public void fadeOut() {
        Animations.fadeOut(PushRecyclerView.this);
    }

    public void fadeIn() {
        Animations.fadeIn(PushRecyclerView.this);
    }

    /**
     * The new filter is applied only when the fade ends, so a cancelled fade leaves the filter
     * unchanged.
     */
    private void fadeOutAndSetFilter(final Filter filter) {
        Animations.fadeOut(PushRecyclerView.this, new Animator.AnimatorListener() {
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

    /*===================================== Callbacks ======================================*/

    private FindCallback<Push> updateAdapterCallback() {
        return new FindCallback<Push>() {
            @Override
            public void done(List<Push> parseObjects, ParseException e) {
                // On error the message is logged and pushesLoaded is skipped, so the list keeps
                // its old content and neither fadeIn nor onProgressFinished runs.
                if (e != null) {
                    Dr.e(e.getMessage());
                } else {
                    pushesLoaded(parseObjects);
                }
            }
        };
    }

    private void pushesLoaded(List<Push> pushes) {
        // The list is filtered first, then it fades in and the progress state ends.
        updateAdapter(pushes);
        fadeIn();
        adapter.onProgressFinished();
    }

    /*===================================== Adapter ======================================*/

    // Expired lists keep only one-time pushes whose alarm has passed,
    // color lists keep pushes of the filter's color,
    // all other lists drop one-time pushes whose alarm has passed.
    private void updateAdapter(List<Push> parseObjects) {
        // The shared list is emptied first, so the adapter sees only the pushes from this load.
        pushes.clear();
        Dr.e("filter " + loadPopularExpired);
        Dr.e("filter " + (filter == Filter.Expired || loadPopularExpired));
        if (filter == Filter.Expired || loadPopularExpired) {
            for (Push push : parseObjects) {
                // A one-time push is one with an empty weekday alarm string and a nonzero alarm
                // date. At exactly the current time it counts as expired here.
                if (TextUtils.isEmpty(push.getWeekDaysAlarmString()) && push.getAlarmDate() != 0 && push.getAlarmDate() <= System.currentTimeMillis())
                    pushes.add(push);
                Dr.e("filter " + (TextUtils.isEmpty(push.getWeekDaysAlarmString()) && push.getAlarmDate() != 0 && push.getAlarmDate() <= System.currentTimeMillis()));
            }
        } else if (filter == Filter.Color) {
            for (Push push : parseObjects) {
                // Keeps a push only when its color int exactly matches the filter's color.
                if (push.getColor() == filter.color) {
                    pushes.add(push);
                }
            }
        } else {
            for (Push push : parseObjects) {
                // Uses a strict less-than, so a one-time push due at this very millisecond is
                // still kept. A push with alarm date 0 or with a weekday string is always kept
                // here.
                if (!(TextUtils.isEmpty(push.getWeekDaysAlarmString()) && push.getAlarmDate() != 0 && push.getAlarmDate() < System.currentTimeMillis()))
                    pushes.add(push);
            }
        }
        // Sorts and refreshes once, after the whole list is rebuilt.
        adapter.sortAndUpdate();
    }

    /*===================================== Callbacks ======================================*/

    private com.binaryfork.pushtime.view.ViewHolder.OnViewHolderClickListener getOnItemClickListener() {
        return new com.binaryfork.pushtime.view.ViewHolder.OnViewHolderClickListener() {
            @Override
            public void onClick(int position, View view) {
                clickItem(position, view);
            }
        };
    }

    /*===================================== Swipe ======================================*/

    private void addTouchListener() {
        SwipeDismissRecyclerTouchListener touchListener =
                new SwipeDismissRecyclerTouchListener(
                        this,
                        new SwipeDismissRecyclerTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            @Override
                            public void onDismiss(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                            }

                            @Override
                            public void onClick(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                            }


                        });
        this.addOnItemTouchListener(touchListener);
        this.setOnScrollListener(touchListener.makeScrollListener());
    }

    protected void setSwipeToDismiss() {
    }


    private void setupTouch() {
        addOnItemTouchListener(new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickItem(position, view);
            }
        }));
    }


    /**
     * Swipe-to-dismiss works only on the user list; other filters get click-only handling.
     * canDismiss reads the filter at each touch, so it follows later filter changes.
     */
    private void setSwipeToDismissCustom() {
        SwipeDismissRecyclerViewTouchListener touchListener =
                new SwipeDismissRecyclerViewTouchListener(
                        this,
                        new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return filter == Filter.User;
                            }

                            @Override
                            public void onDismiss(RecyclerView listView, int[] reverseSortedPositions) {
                                Dr.e("onDismiss");
                                // Positions arrive highest first, so each removal leaves the lower
                                // positions valid. For [5, 2], item 5 is removed and then item 2;
                                // in ascending order, removing 2 first would make position 5 point
                                // at the old item 6.
                                for (int position : reverseSortedPositions) {
                                    dismissItem(position);
                                }
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onClick(int position, View view) {
                                clickItem(position, view);
                            }

                            @Override
                            public void onCancelDismiss(int position) {

                            }
                        });
        // This check runs once, with the filter in effect at setup time.
        if (filter != Filter.User) {
            touchListener.onlyOnClick = true;
        } else {
            this.setOnScrollListener(touchListener.makeScrollListener());
            touchListener.onlyOnClick = false;
        }
        this.setOnTouchListener(touchListener);
        addOnItemTouchListener(new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickItem(position, view);
            }
        }));
    }

    private com.binaryfork.pushtime.view.ViewHolder.OnSwipeListener getOnSwipeListener() {
        return new com.binaryfork.pushtime.view.ViewHolder.OnSwipeListener() {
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

    private void dismissItem(final int position) {
        Dr.e("onDismiss");
        Dr.ia("timestamps", pushes.size());
        Dr.ia("adapter timestamps", pushes.get(position));

        // The position must be in range of pushes. The alarm is cancelled and the push deleted
        // while it can still be read at that position, and only then is it removed from the shared
        // list.
        PushHandler.cancelAlarm(pushes.get(position), activity.getApplicationContext());
        ParseCalls.deletePush(pushes.get(position));
        pushes.remove(position);

        adapter.notifyDataSetChanged();
    }

    private void clickItem(int position, View view) {
        Push push = pushes.get(position);
        push.getNotifyId();
        if (filter == Filter.User) {
            // On the user list, pushes owned by another user cannot be edited, so a toast and a
            // shake answer the tap.
            if (!push.getUsername().equals(ParseCallsUser.getUsername())) {
                Toasts.show(activity, getContext().getString(R.string.alert_toast_cant_edit_public_push));
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                view.startAnimation(animation);
            } else {
                // Own pushes are pinned and then opened in the editor at the card's vertical
                // center.
                ParseCalls.pinInBackground(push);
                int y = ViewMover.getPushCardCenter(view);
                activity.editPush(push, y);
            }
        } else if (filter == Filter.Hot) {
            // Hot lists share the tapped push, while taps on Friend, Expired and Color lists do
            // nothing.
            PushManager.sharePush(push, activity, view);
        }
    }
}
