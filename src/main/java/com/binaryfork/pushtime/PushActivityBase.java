/*
 * Abstract main-screen activity that builds the action bar, the navigation drawer (user header,
 * Expired, color filters, friends, add-friend) and the floating action button, and switches
 * between the push list and a settings fragment. onCreate sets the content view, then setupDrawer,
 * setupFirstLogin and setupActionbar run in that order; setupActionbar depends on drawerLayout
 * from setupDrawer. The drawer list is backed by drawerItems, which is rebuilt on
 * UpdateDrawerEvent and trimmed on FriendDeletedEvent through the event bus. Push creation,
 * editing and sharing are left to subclasses through the abstract methods, which drawer clicks,
 * the button and shared text call into.
 */
package com.binaryfork.pushtime;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.binaryfork.pushtime.adapters.PushCategoryAdapter;
import com.binaryfork.pushtime.animations.Animations;
import com.binaryfork.pushtime.bus.FriendDeletedEvent;
import com.binaryfork.pushtime.bus.OnBackPressedEvent;
import com.binaryfork.pushtime.bus.UpdateDrawerEvent;
import com.binaryfork.pushtime.network.ParseAnalyticsHelper;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.Circles;
import com.binaryfork.pushtime.utils.Colors;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.TouchListeners;
import com.binaryfork.pushtime.utils.Util;
import com.binaryfork.pushtime.view.CircleTransform;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity
 */
public abstract class PushActivityBase extends ActionBarActivity {

    /**
     * Created in setupActionbar and reinstalled as the drawer listener by enableArrowAnimation, so
     * it must exist before any arrow or burger animation runs.
     */
    private ActionBarDrawerToggle drawerToggle;
    protected ActionBar actionBar;

    /**
     * Self reference that the anonymous listeners use where they need the activity.
     */
    protected PushActivityBase activity;
    protected PushListView pushListView;
    protected SettingsActivity settingsFragment;

    /**
     * Backing list of drawerAdapter, so it must be changed only together with a
     * notifyDataSetChanged call. Its order is Expired, the "Color filters" header, the Circles
     * items, the "Friends" header, "Add a friend", then friends.
     */
    private ArrayList<IconTitleItem> drawerItems;
    /**
     * The friend rows most recently appended to drawerItems; FriendDeletedEvent removes rows from
     * both lists.
     */
    protected ArrayList<IconTitleItem> friendsItems;
    private PushCategoryAdapter drawerAdapter;
    private ListView drawerList;

    private View drawerLeft;
    private DrawerLayout drawerLayout;

    protected View fab;
    protected View whiteCircle;
    protected View helpText;

    protected ViewStub pushCardStub;

    // show / hide settings fragment
    protected boolean showSettings;
    /**
     * Null until onCreateOptionsMenu runs; showMenu, showMapIcon and clearMenu do nothing while it
     * is null.
     */
    public Menu menu;

    public void onEvent(UpdateDrawerEvent event) {
        updateDrawerItems();
    }

    /**
     * Removes the first friend row whose title equals the deleted name. The break right after the
     * removal is required, because going on with the for-each over a list that was just changed
     * would throw ConcurrentModificationException.
     */
    public void onEvent(FriendDeletedEvent event) {
        for (IconTitleItem item : friendsItems) {
            if (item.getTitle().equals(event.friendName)) {
                friendsItems.remove(item);
                drawerItems.remove(item);
                drawerAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, and setupDrawer must run before
        // setupActionbar, which hands drawerLayout to the toggle.
        super.onCreate(savedInstanceState);

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.accent));
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.bg_color));

        setContentView(R.layout.activity_main);

        pushCardStub = (ViewStub) findViewById(R.id.new_push_stub);
        pushListView = (PushListView) findViewById(R.id.pushListView);
        pushListView.setupList(this, findViewById(R.id.progressBar));
        activity = this;

        // The activity receives UpdateDrawerEvent and FriendDeletedEvent through the onEvent
        // methods once it is registered here, until onDestroy.
        BaseApplication.getEventBus().register(this);

        ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
        setupDrawer();

        whiteCircle = findViewById(R.id.whiteCircle);
        fab = findViewById(R.id.fab);
        fab.setOnTouchListener(TouchListeners.bouncyTouchListener());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabClicked();
            }
        });

        setupFirstLogin();
        setupActionbar();
    }

    private void shareIntent() {
        // Runs only when the launching intent carries "share_text": it opens the options menu and
        // starts a new push prefilled with that text.
        String text = getIntent().getStringExtra("share_text");
        if (getIntent().getStringExtra("share_text") != null) {
            openOptionsMenu();
            newPush(text);
            // Taken once, so a recreated activity or a rebuilt menu does not open it again.
            getIntent().removeExtra("share_text");
        }
    }

    private void setupActionbar() {
        // The same string is passed for both the open and close accessibility descriptions.
        // Installing this toggle replaces the empty listener that setupDrawer set earlier.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.app_name,
                R.string.app_name
        );
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    protected void onDestroy() {
        // Unregisters both the list view and the activity, so neither gets bus events after
        // destruction.
        BaseApplication.getEventBus().unregister(pushListView);
        BaseApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the toggle's indicator with the drawer's restored open or closed state once
        // creation has finished.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setupFirstLogin() {
        // Runs only right after login. "onLogin" is then reset to false so that a recreated
        // activity does not replay the reveal.
        if (getIntent().getBooleanExtra("onLogin", false)) {
            if (getIntent().getBooleanExtra("newAccount", false)) {
                // Only new accounts get the help text. It starts transparent, fades in once the
                // reveal ends, and a tap fades it out again.
                helpText = findViewById(R.id.help_text);
                helpText.setAlpha(0);
                helpText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animations.fadeOutAndHideView(helpText);
                    }
                });
            }

            getIntent().putExtra("onLogin", false);
            // The button starts hidden at scale 0, and the accent circle starts at 70 times its
            // size to play the reveal. The button returns only in onAnimationEnd.
            fab.setVisibility(View.GONE);
            fab.setScaleX(0);
            fab.setScaleY(0);
            whiteCircle.setVisibility(View.VISIBLE);
            whiteCircle.setBackgroundResource(R.drawable.circle_accent);
            whiteCircle.setScaleX(70);
            whiteCircle.setScaleY(70);

            Animations.fillScreenWithView(whiteCircle,
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (helpText != null) {
                                Animations.fadeIn(helpText);
                                helpText.setVisibility(View.VISIBLE);
                            }

                            fab.setVisibility(View.VISIBLE);
                            showFab();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

            // When one exists, a settings fragment is removed so that the reveal shows the push
            // list.
            if (settingsFragment != null) {
                removeSettingsFragment();
            }
        }
    }

    public void showMenuArrow() {
        Animations.animateDrawerToggle(drawerToggle, true);
    }

    public void showMenuBurger() {
        Animations.animateDrawerToggle(drawerToggle, false);
    }

    /**
     * Toggles the left drawer according to whether it is currently open.
     */
    public void showHideDrawer() {
        if (drawerLayout.isDrawerOpen(drawerLeft)) {
            drawerLayout.closeDrawer(drawerLeft);
        } else {
            drawerLayout.openDrawer(drawerLeft);
        }
    }

    public void disableDrawer() {
        // Closes the drawer first, then locks it closed so a swipe cannot open it until
        // enableDrawer unlocks it.
        drawerLayout.closeDrawer(drawerLeft);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void enableDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected abstract void fabClicked();

    public void showFab() {
        // Re-enables clicks and shows the white circle behind the button, then scales the button
        // up to 1. hideFab does the reverse and disables the button, so it ignores clicks while it
        // is shrunk to 0.
        fab.setEnabled(true);
        whiteCircle.setVisibility(View.VISIBLE);
        Animations.scaleViewInterpolator(true, 1, fab);
    }

    public void hideFab() {
        fab.setEnabled(false);
        whiteCircle.setVisibility(View.GONE);
        Animations.scaleViewInterpolator(false, 0, fab);
    }

    protected abstract void setupPushCreation();

    /**
     * With show false on Lollipop and later, an empty listener is passed to fillScreenWithView; in
     * every other case the listener is null.
     */
    public void fillScreen(boolean show) {
        // Resets alpha first so the circle is fully opaque even if an earlier animation faded it.
        whiteCircle.setAlpha(1);
        Animations.fillScreenWithView(show, whiteCircle, !show && Util.isLollipop() ? new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        } : null);
    }

    public void showMenu(int menuRes) {
        // Swaps the whole options menu for menuRes, for example R.menu.hot when leaving settings.
        if (menu != null) {
            menu.clear();
            getMenuInflater().inflate(menuRes, menu);
        }
    }

    public void showMapIcon() {
        if (menu != null) {
            menu.clear();
            getMenuInflater().inflate(R.menu.map, menu);
        }
    }

    public void clearMenu() {
        if (menu != null) {
            menu.clear();
        }
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLeft = findViewById(R.id.left_drawer);

        drawerList = (ListView) findViewById(R.id.left_drawer_list);

        // The header is inflated against drawerList but not attached, then added as a list header
        // further down.
        View headerView = getLayoutInflater().inflate(R.layout.drawer_header_user, drawerList, false);
        TextView userNameText = (TextView) headerView.findViewById(R.id.drawerUserName);

        // load user profile picture
        String url = ParseCallsUser.getPictureUrl();
        if (!TextUtils.isEmpty(url)) {
            ImageView userPic = (ImageView) headerView.findViewById(R.id.icon);
            Picasso.with(getApplicationContext())
                    .load(url)
                    .transform(new CircleTransform())
                    .into(userPic);
        }

        // load cover picture
        String coverUrl = ParseCallsUser.getCoverUrl();
        if (!TextUtils.isEmpty(coverUrl)) {
            ImageView cover = (ImageView) headerView.findViewById(R.id.cover);
            Picasso.with(getApplicationContext())
                    .load(coverUrl)
                    .into(cover);
            // Only when a cover image exists does the name text get a black gradient background.
            userNameText.setBackgroundResource(R.drawable.bg_black_gradient);
        }

        findViewById(R.id.settings_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        String userName = ParseUser.getCurrentUser().getUsername();
        String email = ParseUser.getCurrentUser().getEmail();
        if (TextUtils.isEmpty(email)) {
            userNameText.setText(userName);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder(userName + "\n" + email);
            builder.setSpan(new RelativeSizeSpan(0.66f), userName.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            userNameText.setText(builder);
        }

        // Added before setAdapter, which older ListView versions require for header views.
        drawerList.addHeaderView(headerView);

        drawerItems = new ArrayList<>();
        drawerAdapter = new PushCategoryAdapter(this, drawerItems);
        // Drawer rows are built by PushCategoryAdapter with its showDelete flag on.
        drawerAdapter.showDelete = true;

        setupDrawerItemsActions();

        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

                // list positions include the header views
                IconTitleItem item = drawerItems.get(i - drawerList.getHeaderViewsCount());

                // The first row after the header selects the Expired filter. The add-friend row
                // sits at index n + 3 of drawerItems, where n is the number of Circles items, so
                // the fixed offset 9 matches it when n is 6.
                if (i == drawerList.getHeaderViewsCount()) {
                    pushListView.setFilter(PushListView.Filter.Expired);
                    // add friend click
                } else if (i == drawerList.getHeaderViewsCount() + 9) {
                    startActivity(new Intent(activity, ContactsActivity.class));
                } else if (item.isColorCategory()) {
                    // Color and colorName are written onto the single Filter.Color enum constant,
                    // so they stay set there until the next color click.
                    PushListView.Filter filter = PushListView.Filter.Color;
                    filter.color = item.getId();
                    filter.colorName = item.getTitle();
                    pushListView.setFilter(filter);
                } else {
                    // A friend row detaches the toggle listener before closing the drawer, sets
                    // the friend's title as receiver, and starts push creation through fabClicked.
                    activity.disableArrowAnimation();
                    drawerLayout.closeDrawers();
                    setReceiver(item.getTitle());
                    fabClicked();
                }
            }
        });

        // Empty placeholder listener. setupActionbar, which runs after setupDrawer in onCreate,
        // replaces it with drawerToggle.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {

            }

            @Override
            public void onDrawerClosed(View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        setupLogoutPopup(headerView);
    }

    public void disableArrowAnimation() {
        // With no listener, drawer slides no longer move the toggle's indicator until
        // enableArrowAnimation puts drawerToggle back.
        drawerLayout.setDrawerListener(null);
    }

    public void enableArrowAnimation() {
        drawerLayout.setDrawerListener(drawerToggle);
    }


    /**
     * Called with a friend row's title just before fabClicked.
     */
    protected abstract void setReceiver(String receiverId);

    private void openSettings() {
        // The flag routes onBackPressed to quitSettings. The action bar goes from accent to
        // fallback_gray, the menu is cleared, the drawer is locked and the button is hidden before
        // the settings fragment replaces R.id.content.
        showSettings = true;
        disableArrowAnimation();
        Colors.changeActionBarByColorId(activity, R.color.accent, R.color.fallback_gray);
        clearMenu();
        disableDrawer();
        hideFab();
        settingsFragment = new SettingsActivity();
        getFragmentManager().beginTransaction().replace(R.id.content, settingsFragment).commit();
        pushListView.fadeOut();
        ParseAnalyticsHelper.trackSettingsOpened();
    }

    protected void quitSettings() {
        // Reverses openSettings: it restores the accent bar, the hot menu, the burger icon, the
        // drawer and the button, then refreshes the list and fades it back in.
        showSettings = false;
        removeSettingsFragment();
        enableArrowAnimation();
        Colors.changeActionBarByColorId(activity, R.color.fallback_gray, R.color.accent);
        showMenu(R.menu.hot);
        showMenuBurger();
        enableDrawer();
        showFab();
        pushListView.updateAdapter();
        pushListView.fadeIn();
        ParseAnalyticsHelper.trackSettings(getApplicationContext());
    }

    private void removeSettingsFragment() {
        // Requires settingsFragment to be non-null.
        getFragmentManager().beginTransaction().remove(settingsFragment).commit();
    }


    private void setupDrawerItemsActions() {
        // Clearing first keeps repeated rebuilds from duplicating the fixed rows. Friend rows are
        // appended later, when the asynchronous fetch in setupDrawerItemsFriends completes.
        drawerItems.clear();
        drawerItems.add(new IconTitleItem("Expired", R.drawable.ic_history));
        drawerItems.add(new IconTitleItem("Color filters", true));
        drawerItems.addAll(Circles.iconTitleItems(getApplicationContext()));
        drawerItems.add(new IconTitleItem("Friends", true));
        drawerItems.add(new IconTitleItem("Add a friend", R.drawable.ic_add_friends));
        setupDrawerItemsFriends();
    }

    private void setupDrawerItemsFriends() {
        // A new list is created on every call, so friendsItems only tracks rows from the latest
        // fetch.
        friendsItems = new ArrayList<>();
        ParseCallsUser.fetchCurrentUser(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e != null) {
                    // On a fetch error the message is only logged, and the drawer keeps just the
                    // fixed rows.
                    Dr.e(e.getMessage());
                } else {
                    List<String> friends = parseObject.getList("friends");
                    if (friends != null && friends.size() != 0) {
                        for (String friendName : friends) {
                            // drawerItems holds IconTitleItem objects while friendName is a String, so
                            // this check does not filter out names already in the list.
                            if (!drawerItems.contains(friendName)) {
                                friendsItems.add(new IconTitleItem(friendName, R.drawable.ic_friend_icon, true));
                            }
                        }
                        drawerItems.addAll(friendsItems);
                        // The list changes inside a callback, after setAdapter, so the adapter has
                        // to be told.
                        drawerAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void updateDrawerItems() {
        // Notifies the adapter at once for the fixed rows. Friend rows arrive with a second notify
        // from the fetch callback.
        Dr.i("update");
        setupDrawerItemsActions();
        drawerAdapter.notifyDataSetChanged();
    }

    private void updateDrawerItemsFriends() {
        // Synchronous counterpart that reads friends from ParseCallsUser.getFriends. It does not
        // notify the adapter, so its caller must call notifyDataSetChanged.
        friendsItems = new ArrayList<>();
        List<String> friends = ParseCallsUser.getFriends();
        if (friends != null && friends.size() != 0) {
            for (String friendName : friends) {
                if (!drawerItems.contains(friendName)) {
                    friendsItems.add(new IconTitleItem(friendName, R.drawable.ic_friend_icon, true));
                }
            }
            drawerItems.addAll(friendsItems);
        }
    }

    private void setupLogoutPopup(View headerView) {
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the drawer header shows the sign_out menu with its first item hidden.
                // Sign-out and the gplus action go to Intents, and any other item id returns
                // false.
                final PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.getMenuInflater().inflate(R.menu.sign_out, popupMenu.getMenu());
                popupMenu.getMenu().getItem(0).setVisible(false);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean result = true;
                        switch (item.getItemId()) {
                            case R.id.action_signout:
                                Intents.onSignout(activity);
                                break;
                            case R.id.action_gplus:
                                Intents.connectToGplus(activity);
                                break;
                            default:
                                result = false;
                                break;
                        }
                        return result;
                    }
                });

                popupMenu.show();
            }
        });
    }

    public abstract void editPush(Push push, int y);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept for showMenu, showMapIcon and clearMenu, which replace its contents
        // later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.hot, menu);
        // Share handling waits for the menu, which the new push card replaces.
        shareIntent();
        return true;
    }

    /**
     * Called from shareIntent with the shared text.
     */
    protected abstract void newPush(String pushText);

    public abstract void sharePush(Push originalPush, Push push, int x, int y);

    @Override
    public void onBackPressed() {
        // Back has three levels, in this order: leave settings, close an open drawer, otherwise
        // post OnBackPressedEvent to the bus. super.onBackPressed is never called here, so this
        // method never finishes the activity itself.
        if (showSettings) {
            removeSettingsFragment();
            quitSettings();
        } else if (drawerLayout.isDrawerOpen(drawerLeft)) {
            drawerLayout.closeDrawer(drawerLeft);
        } else {
            BaseApplication.getEventBus().post(new OnBackPressedEvent());
        }
    }
}
