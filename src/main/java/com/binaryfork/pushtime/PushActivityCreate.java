/*
 * Runs the screen for writing a new push card, editing one, or sharing one, on top of
 * PushActivityBase. The card views come from stubs that are inflated once, the first time they are
 * needed. A Push is filled from fields for alarm time, week days, color, icon, place, receiver and
 * photo. While the user edits, timing changes go into the scratch editingPush so TimeHelper can
 * preview the ETA, and the event-bus callbacks from the date, place and friend dialogs write to
 * the same fields. setupPushCreation must run before anything touches the card views, and
 * setupTimerLayout before the date and week-day views are used. sendPush copies the fields into
 * push and hands it to PushHandler, and hidePushCreation undoes the menu, color and visibility
 * changes made when the card opened.
 */
package com.binaryfork.pushtime;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.binaryfork.pushtime.animations.Animations;
import com.binaryfork.pushtime.bus.DialogDateResultEvent;
import com.binaryfork.pushtime.bus.DialogFriendPickedEvent;
import com.binaryfork.pushtime.bus.LatLngSaveEvent;
import com.binaryfork.pushtime.bus.OnBackPressedEvent;
import com.binaryfork.pushtime.bus.UpdateAdapterEvent;
import com.binaryfork.pushtime.camera.CameraHelper;
import com.binaryfork.pushtime.dialogs.DialogDatePicker;
import com.binaryfork.pushtime.dialogs.DialogFriendPicker;
import com.binaryfork.pushtime.map.DialogAutoCompletePlace;
import com.binaryfork.pushtime.map.MapHelper;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.ParseCloudCalls;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.utils.Categories;
import com.binaryfork.pushtime.utils.Colors;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.EmojiconHelper;
import com.binaryfork.pushtime.utils.TimeHelper;
import com.binaryfork.pushtime.utils.Toasts;
import com.binaryfork.pushtime.utils.Util;
import com.binaryfork.pushtime.utils.ViewMover;
import com.binaryfork.pushtime.view.CircleView;
import com.binaryfork.pushtime.view.PieImageView;
import com.binaryfork.pushtime.view.SwipeDismissTouchListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class PushActivityCreate extends PushActivityBase implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private TextView mailTo;
    private SwitchCompat mailToSwitch;
    private Spinner timeSpinner;
    private EmojiconsFragment emojiconsFragment;
    private View emojiFragmentLayout;
    private View map;
    /**
     * Alarm time shared by the pickers, the ETA preview and sendPush. fabClicked, clearAlarm and
     * the Now preset replace it with the current time. A null value is stored as 0 and counts as
     * no alarm unless week days are set.
     */
    private Calendar alarmDate;
    private MapHelper mapHelper;
    /**
     * The push being written. fabClicked or setupOpenPush replaces it, and sendPush writes every
     * edited field into it.
     */
    private Push push;
    /**
     * Set only by sharePush. sendPush adds a subscriber to it, saves it and nulls it, so one share
     * counts once.
     */
    private Push sharedOriginalPush;
    /**
     * Last place picked. setupPushViews drops it for every card, and when it is present sendPush
     * stores its location and the WORLD_EVENTS category.
     */
    private LatLngSaveEvent latLngSaveEvent;
    /**
     * Non-null until setupTimerLayout inflates it; null afterwards marks the date and week-day
     * views as created.
     */
    private ViewStub timerStub;
    private TimePicker timePicker;
    private DatePicker datePicker;
    private View actionLayout;
    private EditText messageEditText;
    private EditText addUrlEditText;
    private ImageView photoImageView;
    private TextView eta;
    private TextView etaTime;
    /**
     * File the camera is told to write to. onActivityResult falls back to it when the result
     * carries no data Uri.
     */
    private Uri outputFileUri;
    protected View cardLayout;
    private ViewGroup weekDaysLayout, dateLayout;
    private TextView timeTextView;
    private TextView dateTextView;
    /**
     * True when the emoji panel picks the card icon, false when it inserts emoji into the message
     * text.
     */
    private boolean editEmojiIcon;
    /**
     * Kept by updateTimePickersWithWeekDays: true when week days repeat until a later date, false
     * for forever.
     */
    private boolean repeatUntil;
    private TextView location;
    private TextView pushTo;
    private View untilDateText;
    /**
     * Week days as numbers 1 to 7 from setupWeekDays, which uses Joda's day-of-week numbering
     * where 1 is Monday.
     */
    private List<Integer> weekDaysAlarm = new ArrayList<>();
    /**
     * editMode and pinMode together choose the menu, the colors and the closing path: pin for
     * sharing, edit for an existing push, neither for a new one.
     */
    private boolean editMode = false;
    private boolean shareActivity;
    private boolean pinMode = false;
    private boolean isInListMode = false;
    /**
     * Scratch push that only feeds TimeHelper's ETA and progress preview; sendPush never sends it.
     */
    private Push editingPush = new Push();
    /**
     * Receiver of the card; null means the push goes to yourself. hidePushCreation resets it.
     */
    private DialogFriendPickedEvent friendPickedEvent;
    private CameraHelper cameraHelper;
    private int color;
    private String iconResName;
    private View helpTextCreate;
    private PieImageView messageIcon;
    private View addUrlLayout;
    /**
     * Circle y from setupOpenPush; in pin mode hidePushCreation puts the circle back at this
     * height.
     */
    private int circleY;
    /**
     * Returns a new listener on each call; it closes the emoji panel as soon as an edit field
     * gains focus.
     */
    private View.OnFocusChangeListener getOnHideEmojiOnFocusListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) hideEmojiFragment();
            }
        };
    }

    /**
     * Tapping a field that already has focus fires no focus change, so a click also closes the
     * emoji panel.
     */
    private View.OnClickListener getOnHideEmojiOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmojiFragment();
            }
        };
    }

    /**
     * Replaces alarmDate with the event's calendar and refreshes the texts and ETA.
     * updateTimePickers writes to the date views, so these must already be inflated.
     */
    public void onEvent(DialogDateResultEvent event) {
        alarmDate = event.calendar;
        updateTimePickers();
    }

    /**
     * Stores the place for sendPush and shows its description on the card.
     */
    public void onEvent(LatLngSaveEvent event) {
        latLngSaveEvent = event;
        location.setText(event.locationInfo);
        location.setVisibility(View.VISIBLE);
        setCategory();
    }

    /**
     * Stores the receiver for sendPush and refreshes the "Push to" label.
     */
    public void onEvent(DialogFriendPickedEvent event) {
        friendPickedEvent = event;
        setCategory();
    }


    /**
     * Only presets the receiver; the label follows on the next setCategory call, such as the one
     * in setupPushViews.
     */
    @Override
    protected void setReceiver(String friendId) {
        friendPickedEvent = new DialogFriendPickedEvent(friendId);
    }

    /**
     * The body runs once: nulling pushCardStub turns later calls into no-ops, so every opening
     * path can call this first.
     */
    @Override
    protected void setupPushCreation() {
        if (pushCardStub != null) {
            Dr.e("INFLATE");
            pushCardStub.inflate();
            pushCardStub = null;
            emojiFragmentLayout = findViewById(R.id.emojicons);
            cardLayout = findViewById(R.id.editLayout);
            timerStub = (ViewStub) cardLayout.findViewById(R.id.dateLayout);
            messageIcon = (PieImageView) cardLayout.findViewById(R.id.edit_pie_icon);
            messageEditText = (EditText) cardLayout.findViewById(R.id.edit);
            eta = (TextView) cardLayout.findViewById(R.id.eta);
            etaTime = (TextView) cardLayout.findViewById(R.id.etaTime);
            View addEmoji = cardLayout.findViewById(R.id.add_emoji);
            photoImageView = (ImageView) cardLayout.findViewById(R.id.photo);
            addUrlLayout = cardLayout.findViewById(R.id.addUrlLayout);
            addUrlEditText = (EditText) cardLayout.findViewById(R.id.addUrl);
            actionLayout = cardLayout.findViewById(R.id.actionLayout);
            location = (TextView) cardLayout.findViewById(R.id.location);
            pushTo = (TextView) cardLayout.findViewById(R.id.pushTo);
            mailTo = (TextView) cardLayout.findViewById(R.id.mailTo);
            mailToSwitch = (SwitchCompat) cardLayout.findViewById(R.id.mailToSwitch);

            messageEditText.setOnFocusChangeListener(getOnHideEmojiOnFocusListener());
            addUrlEditText.setOnFocusChangeListener(getOnHideEmojiOnFocusListener());
            messageEditText.setOnClickListener(getOnHideEmojiOnClickListener());
            addUrlEditText.setOnClickListener(getOnHideEmojiOnClickListener());

            final View addUrlButton = cardLayout.findViewById(R.id.addUrlButton);
            final View removeUrlButton = cardLayout.findViewById(R.id.removeUrlButton);
            addUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideUrlLayout();
                }
            });
            removeUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses the URL row from its full height to zero and clears the text, so
                    // the URL pattern check in sendPush has nothing to set.
                    int start = getResources().getDimensionPixelSize(R.dimen.url_layout_height);
                    Animations.animateHeight(addUrlLayout, start, 0);
                    addUrlEditText.getText().clear();
                }
            });

            // true: the emoji panel will change the card icon.
            messageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrHideEmoji(true);
                }
            });

            // false: the emoji panel will type into the message.
            addEmoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrHideEmoji(false);
                }
            });

            setMail();
        }

    }

    /**
     * With no email on the user, the switch and its label are hidden. The switch then stays
     * unchecked, because setupPushViews unchecks it, and sendPush sends no email.
     */
    private void setMail() {
        if (TextUtils.isEmpty(ParseCallsUser.getEmail())) {
            mailToSwitch.setVisibility(View.GONE);
            mailTo.setVisibility(View.GONE);
        } else {
            mailTo.setText("Mail to " + ParseCallsUser.getEmail());
        }
    }

    /**
     * Category 0 means a single friend, named by friendName; any other id is resolved to a
     * category name. An empty name falls back to the self label. For example, categoryId 0 with an
     * empty friendName gives "Push to yourself".
     */
    private void setCategory() {
        if (friendPickedEvent == null) {
            pushTo.setText("Push to yourself");
        } else {
            String receiver;
            if (friendPickedEvent.categoryId == 0) receiver = friendPickedEvent.friendName;
            else receiver = Categories.getName(this, friendPickedEvent.categoryId);
            if (TextUtils.isEmpty(receiver)) pushTo.setText("Push to yourself");
            else pushTo.setText("Push to " + receiver);
        }
    }

    /**
     * Toggles the URL row. isShown also depends on the parents being visible; a hidden row grows
     * from 0 to the dimension height, and a shown one shrinks back.
     */
    private void showHideUrlLayout() {
        if (!addUrlLayout.isShown()) {
            hideEmojiFragment();
            addUrlLayout.setVisibility(View.VISIBLE);
            int end = getResources().getDimensionPixelSize(R.dimen.url_layout_height);
            Animations.animateHeight(addUrlLayout, 0, end);
        } else {
            int start = getResources().getDimensionPixelSize(R.dimen.url_layout_height);
            Animations.animateHeight(addUrlLayout, start, 0);
        }
    }

    /**
     * Resets per-card state: the photo is hidden, email is off and any picked place is dropped. An
     * edited push therefore keeps its stored location unless a new place is picked. Expects push,
     * iconResName and color to be set already, then rebuilds the time preview, the receiver label
     * and the swipe listener.
     */
    private void setupPushViews() {
        int iconResId = EmojiconHelper.getResIdByName(iconResName, activity.getApplicationContext());
        messageIcon.setImageResource(iconResId);
        photoImageView.setVisibility(View.GONE);
        mailToSwitch.setChecked(false);
        latLngSaveEvent = null;
        setupTimeViews();
        setCategory();
        setupSwipe();
    }

    /**
     * Opens a fresh card with the given text. shareActivity makes the home and send actions finish
     * the activity afterwards.
     */
    @Override
    protected void newPush(String text) {
        shareActivity = true;
        fabClicked();
        messageEditText.setText(text);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void fabClicked() {
        actionBar.setTitle(getString(R.string.push_create_new));
        setupPushCreation();
        push = new Push();
        push.setCreatedTime();
        editMode = false;
        pinMode = false;
        color = getResources().getColor(R.color.fallback_red);
        push.setColor(color);
        // The icon resource name and the emoji code are set together, so the shown icon and the
        // stored emoji belong to the same default.
        iconResName = "google_1f4dd";
        push.setIconEmojiCode(Emojicon.newString(0x1F4DD));
        messageEditText.setText("");
        alarmDate = Calendar.getInstance();
        weekDaysAlarm = new ArrayList<>();
        editingPush = new Push();
        addUrlEditText.getText().clear();
        cardLayout.setVisibility(View.VISIBLE);
        location.setVisibility(View.GONE);
        animateCardAppearance();
        setupAlarmDate();
        setupTimeViews();
        firstStart();
        setupMainLayout();
        setupPushViews();
        // If the week-day panel is still open from an earlier card, this toggles it closed and
        // clears the alarm.
        if (weekDaysLayout != null && weekDaysLayout.isShown()) onClickSetAlarm(null);

        // The color animations start from the accent red of the list screen and end at the card's
        // color.
        int previousColor = getResources().getColor(R.color.accent_red);
        Colors.colorChange(fab.getBackground(), previousColor, getResources().getColor(R.color.fallback_red));
        Colors.changeActionBar(activity, previousColor, color);
        Colors.colorChange(actionLayout, previousColor, color);
        Colors.setDrawableColor(whiteCircle.getBackground(), color);
        ViewMover.moveToBottomRight(whiteCircle);
        // A fresh card must not add a subscriber to a push shared earlier.
        sharedOriginalPush = null;
    }

    /**
     * Slides and scales the card in and widens it to the screen width. At the end of the animation
     * the icon's progress ring is set to 100.
     */
    private void animateCardAppearance() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.trans_scale_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                messageIcon.setProgressInvalidate(100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        cardLayout.startAnimation(animation);
        Animations.expandWidthAndHeight(cardLayout, Util.getScreenWidth(activity));
    }

    /**
     * Runs only when the intent carries newAccount true. Writing false back shows the create hint
     * once per intent, even if the user opens several cards.
     */
    private void firstStart() {
        if (getIntent().getBooleanExtra("newAccount", false)) {
            getIntent().putExtra("newAccount", false);
            Animations.fadeOutAndHideView(helpText);

            helpTextCreate = findViewById(R.id.help_create_text);
            helpTextCreate.setAlpha(0);
            helpTextCreate.setVisibility(View.VISIBLE);
            helpTextCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animations.fadeOutAndHideView(helpTextCreate);
                }
            });
            Animations.fadeInDurationDelay(helpTextCreate, 1000, 200);
        }
    }

    @Override
    public void editPush(final Push push, int y) {
        actionBar.setTitle(getString(R.string.push_create_edit));
        pinMode = false;
        editMode = true;
        setupOpenPush(push, Util.getScreenWidth(activity) / 2 - whiteCircle.getWidth() / 2, y);
        sharedOriginalPush = null;
    }

    @Override
    public void sharePush(final Push originalPush, final Push push, int x, int y) {
        sharedOriginalPush = originalPush;
        actionBar.setTitle(getString(R.string.push_share));
        pinMode = true;
        setupOpenPush(push, x == 0 ? Util.getScreenWidth(activity) / 2 - whiteCircle.getWidth() / 2 : x, y);
        //noinspection ConstantConditions
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Fills the card from an existing push: text, URL, icon, color, alarm, receiver, place and
     * photo. editingPush gets the same alarm data so the preview matches the push.
     */
    private void setupOpenPush(Push push, int x, int y) {
        setupPushCreation();
        this.push = push;
        circleY = y;
        iconResName = push.getIconResName();
        color = push.getColor();
        // The URL row is a toggle, so showHideUrlLayout expands it only when it is hidden.
        addUrlEditText.getText().clear();

        if (!TextUtils.isEmpty(push.getUrl())) {
            addUrlEditText.setText(push.getUrl());
            showHideUrlLayout();
        }

        messageEditText.setText(push.getText());
        repeatUntil = push.hasRepeatUntil();
        // A push without week days or an alarm date starts from none and the current time, as a
        // new card does, so nothing carries over from an earlier card.
        weekDaysAlarm = push.getWeekDaysAlarm() != null ? push.getWeekDaysAlarm() : new ArrayList<Integer>();
        alarmDate = push.getAlarmCalendar() != null ? push.getAlarmCalendar() : Calendar.getInstance();
        if (alarmDate != null) editingPush.setAlarmDate(alarmDate.getTimeInMillis());
        editingPush.setWeekDaysAlarm(weekDaysAlarm);
        editingPush.setRepeatUntil(repeatUntil);
        if (push.getProgressPeriod() != 0) editingPush.setProgressPeriod(push.getProgressPeriod());
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.trans_from_bottom);
        cardLayout.startAnimation(animation);

        // A category wins over a single receiver. With neither, the field keeps its value, which
        // hidePushCreation sets to null when a card closes.
        if (push.getCategory() != 0) friendPickedEvent = new DialogFriendPickedEvent(push.getCategory());
        else if (push.getUserReceiver() != null)
            friendPickedEvent = new DialogFriendPickedEvent(push.getUserReceiver());

        if (!TextUtils.isEmpty(push.getLocationInfo())) {
            location.setVisibility(View.VISIBLE);
            location.setText(push.getLocationInfo());
        } else {
            location.setVisibility(View.GONE);
        }

        // In pin mode the action bar is cyan, as hidePushCreation leaves it, so the animation
        // starts from that color.
        int previousColor = getResources().getColor(R.color.accent_red);
        if (pinMode) previousColor = getResources().getColor(R.color.accent_cyan);

        ViewMover.moveToXy(whiteCircle, x, y);
        Colors.setDrawableColor(whiteCircle.getBackground(), color);
        Colors.changeActionBar(activity, previousColor, color);
        Colors.colorChange(actionLayout, previousColor, color);

        // Inflates the date views first, since setupTimeViews writes to dateTextView and
        // untilDateText when the push has week days.
        setupTimerLayout();
        setupPushViews();
        setupMainLayout();
        // After setupPushViews and setupMainLayout, which hide and clear the photo of the last card.
        if (!TextUtils.isEmpty(push.getPhotoUrl())) photoImageView.setVisibility(View.VISIBLE);
        if (push.getPhotoUrl() != null)
            Picasso.with(getApplicationContext()).load(push.getPhotoUrl()).into(photoImageView);
    }

    /**
     * Chooses the menu: share in pin mode, edit in edit mode, send otherwise. Then hides the FAB
     * and lets the card fill the screen; the back arrow is shown only outside pin mode.
     */
    private void setupMainLayout() {
        disableDrawer();
        menu.clear();

        if (pinMode) {
            getMenuInflater().inflate(R.menu.share_push, menu);
        } else {
            if (editMode) getMenuInflater().inflate(R.menu.edit_push, menu);
            else getMenuInflater().inflate(R.menu.send_push, menu);
        }

        hideFab();
        fillScreen(true);
        cardLayout.setVisibility(View.VISIBLE);
        // Clears the image left from a previous card. setupOpenPush loads its photo after this
        // point, and Picasso sets the image when the load completes.
        photoImageView.setImageDrawable(null);

        if (!pinMode) showMenuArrow();

    }

    @SuppressWarnings("ConstantConditions")
    private void hidePushCreation(boolean showCardAnimation, boolean pushSaved) {
        actionBar.setTitle(getString(R.string.app_name));
        Util.hideKeyboard(activity.getApplicationContext(), messageEditText);
        enableDrawer();
        menu.clear();
        // The next card starts as a push to yourself.
        friendPickedEvent = null;

        // The list menu is restored only when the map is not showing; the map screen keeps the
        // cleared menu set by onShowMap.
        if (map == null || !map.isShown()) {
            if (pinMode) getMenuInflater().inflate(R.menu.map, menu);
            else getMenuInflater().inflate(R.menu.hot, menu);
        }

        hideEmojiFragment();
        if (!TextUtils.isEmpty(addUrlEditText.getText())) {
            int start = getResources().getDimensionPixelSize(R.dimen.url_layout_height);
            Animations.animateHeight(addUrlLayout, start, 0);
        }

        if (dateLayout != null && dateLayout.isShown()) hideAlarms();
        if (helpTextCreate != null && helpTextCreate.isShown())
            Animations.fadeOutAndHideView(helpTextCreate);
        Dr.w("update " + editMode);
        // After an edit, the list is told to refresh so it shows the changed push.
        if (editMode) BaseApplication.getEventBus().post(new UpdateAdapterEvent());

        if (showCardAnimation) {
            int animId = pushSaved ? R.anim.trans_to_right : R.anim.trans_to_left;

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animId);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The card is hidden only when the slide ends, so the slide stays visible.
                    cardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cardLayout.startAnimation(animation);
        } else {
            cardLayout.setVisibility(View.GONE);
        }

        fillScreen(false);

        // Outside pin mode the circle and action row fade to fallback red and the action bar to
        // accent. In pin mode they fade to the card color and cyan, and the circle fades out.
        int endColor = getResources().getColor(R.color.fallback_red);
        int actionBarColor = getResources().getColor(R.color.accent);
        if (pinMode) {
            if (map != null && map.isShown()) {
                activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                activity.getSupportActionBar().setTitle("Push Map");
            } else {
                activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                activity.getSupportActionBar().setTitle("");
                // Returns the circle to the center, at the height it had when sharing started.
                ViewMover.moveToXy(whiteCircle, Util.getScreenWidth(activity) / 2 - whiteCircle.getWidth() / 2, circleY);
            }
            actionBarColor = getResources().getColor(R.color.accent_cyan);
            endColor = color;
            Animations.fadeOut(whiteCircle, 500);
        } else {
            activity.enableArrowAnimation();
            showMenuBurger();
            showFab();
            // An edited card sends the circle back to the bottom right; for a new card the list's
            // pending undos are removed instead.
            if (editMode) ViewMover.moveToBottomRight(whiteCircle);
            else pushListView.removeUndos();
        }

        Colors.colorChange(whiteCircle.getBackground(), color, endColor);
        Colors.colorChange(actionLayout, color, endColor);
        Colors.changeActionBar(activity, color, actionBarColor);
    }

    /**
     * Dragging the circle dismisses the card: right sends and closes, left discards. Every gesture
     * may dismiss, and both close without the slide animation.
     */
    private void setupSwipe() {
        whiteCircle.setOnTouchListener(new SwipeDismissTouchListener(cardLayout, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismissRight(View view, Object token) {
                sendPush();
                hidePushCreation(false, true);
            }

            @Override
            public void onDismissLeft(View view, Object token) {
                hidePushCreation(false, false);
            }
        }));
    }


    /**
     * Toggles the alarm panel. Opening it shows the week days and syncs their selection with
     * weekDaysAlarm; closing it also clears the alarm. v is unused, so fabClicked passes null.
     */
    public void onClickSetAlarm(View v) {
        setupTimerLayout();
        timeTextView.setText(TimeHelper.getTime(alarmDate, getApplicationContext()));
        dateTextView.setText(TimeHelper.getDate(alarmDate));

        if (!dateLayout.isShown()) {
            int end = getResources().getDimensionPixelSize(R.dimen.edit_date_layout_height);
            Animations.animateHeight(dateLayout, 0, end);
            weekDaysLayout.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            setWeekDays();
        } else {
            hideAlarms();
            clearAlarm();
        }
    }

    /**
     * Only collapses the panel; the alarm values stay as they are.
     */
    private void hideAlarms() {
        int start = getResources().getDimensionPixelSize(R.dimen.edit_date_layout_height);
        Animations.animateHeight(dateLayout, start, 0);
    }

    /**
     * The body runs once, guarded by timerStub. setupAlarmDate runs before the texts are filled,
     * since TimeHelper formats alarmDate.
     */
    private void setupTimerLayout() {
        if (timerStub != null) {
            timerStub.inflate();
            timerStub = null;
            setupAlarmDate();
            weekDaysLayout = (ViewGroup) cardLayout.findViewById(R.id.timeLayout);
            dateLayout = (ViewGroup) cardLayout.findViewById(R.id.dateLayout);
            untilDateText = cardLayout.findViewById(R.id.untilDateText);
            timeTextView = (TextView) cardLayout.findViewById(R.id.timePicker);
            dateTextView = (TextView) cardLayout.findViewById(R.id.datePicker);
            timeTextView.setText(TimeHelper.getTime(alarmDate, getApplicationContext()));
            dateTextView.setText(TimeHelper.getDate(alarmDate));
            final PushActivityCreate create = this;
            // A view keeps one click listener, so setupTimeSpinners below replaces this one and
            // the one on dateTextView with popup menus.
            timeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupAlarmDate();
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(create, alarmDate.get(Calendar.HOUR_OF_DAY), alarmDate.get(Calendar.MINUTE), true);
                    timePickerDialog.show(getFragmentManager(), "timePicker");
                }
            });

            dateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupAlarmDate();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(create, alarmDate.get(Calendar.YEAR), alarmDate.get(Calendar.MONTH), alarmDate.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show(getFragmentManager(), "datePicker");
                    } else {
                        DialogDatePicker newFragment = new DialogDatePicker();
                        newFragment.calendar = alarmDate;
                        newFragment.show(getFragmentManager(), "datePicker");
                    }
                }
            });

            // Week-day views are added here once. setWeekDays later only restyles them.
            setupWeekDays();
            setupTimeSpinners();
        }
    }

    /**
     * Only fills a null alarmDate with the current time; an existing one is kept.
     */
    private void setupAlarmDate() {
        if (alarmDate == null) {
            alarmDate = Calendar.getInstance();
            alarmDate.setTimeInMillis(System.currentTimeMillis());
        }
    }

    /**
     * Greys the days not in weekDaysAlarm and highlights the others. Child i is week day i + 1,
     * the same 1 to 7 numbering setupWeekDays stores.
     */
    private void setWeekDays() {
        int grayColor = getResources().getColor(android.R.color.darker_gray);
        int whiteColor = getResources().getColor(android.R.color.white);
        // contains boxes i + 1 to an Integer, so the lookup compares values. For example,
        // weekDaysAlarm [1, 3] selects children 0 and 2.
        for (int i = 0; i < 7; i++) {
            TextView viewWeekDay = (TextView) weekDaysLayout.getChildAt(i);
            boolean selected = weekDaysAlarm.contains(i + 1);
            viewWeekDay.setSelected(selected);
            viewWeekDay.setTextColor(selected ? whiteColor : grayColor);
        }
    }

    /**
     * Replaces the click listeners with preset menus. Time presets set the hour and zero the
     * minute, keeping the date and seconds; for example, the item with id nine turns 14:37 on the
     * 10th into 09:00 on the 10th. Now replaces the whole calendar, date included.
     */
    private void setupTimeSpinners() {
        final PushActivityCreate create = this;
        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(activity, timeTextView);
                popupMenu.getMenuInflater().inflate(R.menu.time_picker, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // alarmDate must not be null before the set calls below.
                        setupAlarmDate();
                        switch (item.getItemId()) {
                            case R.id.now:
                                alarmDate = Calendar.getInstance();
                                updateTimePickers();
                                break;
                            case R.id.nine:
                                alarmDate.set(Calendar.HOUR_OF_DAY, 9);
                                alarmDate.set(Calendar.MINUTE, 0);
                                updateTimePickers();
                                break;
                            case R.id.thierteen:
                                alarmDate.set(Calendar.HOUR_OF_DAY, 13);
                                alarmDate.set(Calendar.MINUTE, 0);
                                updateTimePickers();
                                break;
                            case R.id.five:
                                alarmDate.set(Calendar.HOUR_OF_DAY, 17);
                                alarmDate.set(Calendar.MINUTE, 0);
                                updateTimePickers();
                                break;
                            case R.id.eight:
                                alarmDate.set(Calendar.HOUR_OF_DAY, 20);
                                alarmDate.set(Calendar.MINUTE, 0);
                                updateTimePickers();
                                break;
                            case R.id.custom:
                                // The dialog reports back through onTimeSet, opened at the current
                                // hour and minute in 24-hour mode.
                                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(create, alarmDate.get(Calendar.HOUR_OF_DAY), alarmDate.get(Calendar.MINUTE), true);
                                timePickerDialog.show(getFragmentManager(), "timePicker");
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(activity, dateTextView);
                popupMenu.getMenuInflater().inflate(R.menu.date_picker, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Date presets move the date and keep the time of day.
                        switch (item.getItemId()) {
                            case R.id.today:
                                // Year and day of the year are copied from today; the time of day
                                // is kept.
                                alarmDate.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                                alarmDate.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                                updateTimePickers();
                                break;
                            case R.id.tomorrow:
                                // Adds to the current alarm date, not to today, so picking it
                                // twice from the 10th gives the 12th. Calendar.add rolls over
                                // month and year ends.
                                alarmDate.add(Calendar.DAY_OF_YEAR, 1);
                                updateTimePickers();
                                break;
                            case R.id.inweek:
                                // Adds seven days to the alarm date, in the same way as tomorrow.
                                alarmDate.add(Calendar.WEEK_OF_YEAR, 1);
                                updateTimePickers();
                                break;
                            case R.id.custom:
                                setupAlarmDate();
                                // Below Lollipop the library dialog reports through onDateSet.
                                // Newer systems get DialogDatePicker, which is handed the
                                // alarmDate object itself.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(create, alarmDate.get(Calendar.YEAR), alarmDate.get(Calendar.MONTH), alarmDate.get(Calendar.DAY_OF_MONTH));
                                    datePickerDialog.show(getFragmentManager(), "datePicker");
                                } else {
                                    DialogDatePicker newFragment = new DialogDatePicker();
                                    newFragment.calendar = alarmDate;
                                    newFragment.show(getFragmentManager(), "datePicker");
                                }

                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Adds one view for each of Joda's days 1 to 7. Each view shows that weekday of the current
     * week, formatted by the short "EE" pattern, and starts unselected.
     */
    private void setupWeekDays() {
        weekDaysLayout.setVisibility(View.VISIBLE);
        final int whiteColor = getResources().getColor(android.R.color.white);
        final int grayColor = getResources().getColor(android.R.color.darker_gray);
        for (int i = 1; i < 8; i++) {
            final TextView viewWeekDay = (TextView) getLayoutInflater().inflate(R.layout.view_week_day, null);
            LocalDate dateTime = new LocalDate();
            dateTime = dateTime.withDayOfWeek(i);
            viewWeekDay.setText(DateTimeFormat.forPattern("EE").print(dateTime));
            // Boxed as an Integer, so remove(Object) removes the value, not an index. With [1, 3],
            // tapping day 3 leaves [1].
            final Integer weekDayNumber = i;
            viewWeekDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewWeekDay.setSelected(!viewWeekDay.isSelected());
                    viewWeekDay.setTextColor(viewWeekDay.isSelected() ? whiteColor : grayColor);
                    if (viewWeekDay.isSelected()) weekDaysAlarm.add(weekDayNumber);
                    else weekDaysAlarm.remove(weekDayNumber);
                    // Every tap pushes the new day list into editingPush and refreshes the
                    // preview.
                    updateWeekDays();
                }
            });
            weekDaysLayout.addView(viewWeekDay);
        }
    }

    /**
     * With week days set, the date text becomes an until date or "Forever", and repeatUntil
     * follows. For example, with today the 10th, an alarm on the 12th shows that date, and one on
     * the 10th shows Forever. Without days the until label is hidden; it may not be inflated yet,
     * hence the null check.
     */
    private void updateTimePickersWithWeekDays() {
        if (weekDaysAlarm.size() > 0) {
            // A day after today is an until date; anything else counts as forever.
            if (LocalDate.fromCalendarFields(alarmDate).isAfter(LocalDate.now())) {
                editingPush.setRepeatUntil(true);
                repeatUntil = true;
                dateTextView.setText(TimeHelper.getDate(alarmDate));
            } else {
                editingPush.setRepeatUntil(false);
                repeatUntil = false;
                dateTextView.setText("Forever");
            }
            untilDateText.setVisibility(View.VISIBLE);
        } else {
            if (untilDateText != null) untilDateText.setVisibility(View.GONE);
        }
    }

    /**
     * Resets to the current time with no week days. clear() empties the same list object that
     * editingPush receives.
     */
    private void clearAlarm() {
        alarmDate = Calendar.getInstance();
        weekDaysAlarm.clear();
        editingPush.setAlarmDate(alarmDate.getTimeInMillis());
        editingPush.setHasAlarm(false);
        editingPush.setWeekDaysAlarm(weekDaysAlarm);
        updateTimePickers();
    }

    /**
     * Stores the week days and the current alarm time in editingPush, then refreshes the preview.
     */
    private void updateWeekDays() {
        editingPush.setAlarmDate(alarmDate.getTimeInMillis());
        editingPush.setWeekDaysAlarm(weekDaysAlarm);
        setupTimeViews();
    }

    /**
     * Stores a null alarmDate as 0. hasAlarm is true when there is a date or at least one week
     * day. Needs the date views inflated.
     */
    private void updateTimePickers() {
        editingPush.setAlarmDate(alarmDate == null ? 0 : alarmDate.getTimeInMillis());
        editingPush.setHasAlarm(alarmDate != null || (weekDaysAlarm != null && weekDaysAlarm.size() > 0));
        timeTextView.setText(TimeHelper.getTime(alarmDate, getApplicationContext()));
        dateTextView.setText(TimeHelper.getDate(alarmDate));
        setupTimeViews();
    }

    /**
     * Needs push to be set. It copies the card color and zeroes the progress period, so TimeHelper
     * renders the preview from the alarm fields alone.
     */
    private void setupTimeViews() {
        updateTimePickersWithWeekDays();
        editingPush.setColor(push.getColor());
        editingPush.setProgressPeriod(0);
        TimeHelper.setupTimeViews(editingPush, eta, etaTime, messageIcon);
    }

    /**
     * Three cases: hidden opens in the asked mode; shown in the same mode closes; shown in the
     * other mode switches. In icon mode the panel takes the card color and the icon rotates; in
     * text mode the panel is black. The keyboard is hidden whenever the panel stays open.
     */
    private void showOrHideEmoji(boolean iconOrText) {
        if (emojiFragmentLayout.isShown()) {
            if (editEmojiIcon == iconOrText) {
                hideEmojiFragment();
                return;
            } else {
                editEmojiIcon = iconOrText;
            }
        } else {
            showEmojiFragment();
            editEmojiIcon = iconOrText;
        }
        if (editEmojiIcon) {
            emojiFragmentLayout.setBackgroundColor(color);
            messageIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.emoji_rotation));
        } else {
            emojiFragmentLayout.setBackgroundColor(Color.BLACK);
            messageIcon.clearAnimation();
        }
        Util.hideKeyboard(getApplicationContext(), messageEditText);

    }

    /**
     * Order matters here. The friend's category is applied after the place, so a chosen receiver
     * overrides WORLD_EVENTS. The pin or copied check runs after the public check, so a private
     * share wins.
     */
    private void sendPush() {
        push.setEdited(editMode);
        push.setRepeatUntil(repeatUntil);
        push.setWeekDaysAlarm(weekDaysAlarm);
        push.setAlarmDate(alarmDate == null ? 0 : alarmDate.getTimeInMillis());
        push.setHasAlarm(alarmDate != null || (weekDaysAlarm != null && weekDaysAlarm.size() > 0));
        if (latLngSaveEvent != null) {
            push.setLocation(latLngSaveEvent.latLng);
            push.setLocationInfo(latLngSaveEvent.locationInfo);
            push.setCategory(Categories.WORLD_EVENTS);
        }

        if (friendPickedEvent != null) {
            push.setUserReceiver(friendPickedEvent.friendName);
            push.setCategory(friendPickedEvent.categoryId);
        }
        // An alarm date is 0 only when alarmDate is null; such a push gets no progress period.
        if (push.getAlarmDate() == 0)
            push.setProgressPeriod(0);
        else
            push.setProgressPeriod();
        // Only new pushes get a new notification id; an edited push keeps its id.
        if (!editMode) push.setNotifyId();
        // A one-time alarm already in the past turns the alarm off; week days repeat from their
        // next day. Calendar.after returns false for a null argument, so a null alarmDate leaves
        // the flag as set above.
        if (weekDaysAlarm.size() == 0 && Calendar.getInstance().after(alarmDate)) push.setHasAlarm(false);
        push.setIconResName(iconResName);
        push.setText(messageEditText.getText().toString());

        // Text that does not match WEB_URL, empty text included, leaves the push's URL as it was.
        if (Patterns.WEB_URL.matcher(addUrlEditText.getText().toString()).matches())
            push.setUrl(addUrlEditText.getText().toString());

        // Needs a logged-in Parse user; the owner fields come from it.
        push.setUserId(ParseUser.getCurrentUser().getObjectId());
        push.setUsername(ParseUser.getCurrentUser().getUsername());
        push.setColor(color);
        // A push sent to a category becomes public, unless it is a share.
        if (!pinMode && push.getCategory() != 0) {
            push.setPublic(true);
        }

        if (pinMode || push.getCopied()) {
            push.setPublic(false);
        }
        // The upload starts before sendStamp but ends later, so the photo is attached afterwards
        // by its own saveEventually.
        savePhoto();
        PushHandler.sendStamp(push, activity.getApplicationContext());

        // Email goes only when the switch is on, and setMail hides the switch for users with no
        // email.
        if (mailToSwitch.isChecked()) ParseCloudCalls.sendEmailPush(push);

        if (sharedOriginalPush != null) {
            sharedOriginalPush.addSubscriber();
            ParseCalls.saveInBackground(sharedOriginalPush);
            sharedOriginalPush = null;
        }
    }

    /**
     * Acts only when onActivityResult has stored a bitmap. The photo is compressed to JPEG at
     * quality 80 and uploaded in the background.
     */
    private void savePhoto() {
        if (push.bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            push.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] imageData = stream.toByteArray();
            final ParseFile file = new ParseFile("image.jpg", imageData);
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Only an uploaded file is attached to the push; a failed upload is shown.
                    if (e != null) {
                        Toasts.showError(activity, e);
                        return;
                    }
                    push.setPhoto(file);
                    push.saveEventually();
                }
            });
        }
    }

    /**
     * Opens the friend picker with the base activity's friend list.
     */
    public void onClickShare(View v) {
        DialogFriendPicker picker = new DialogFriendPicker(activity, friendsItems);
        picker.show();
    }


    /**
     * v must be a CircleView. Each colored element animates from the old color to the new one, and
     * push takes the color so the next setupTimeViews uses it.
     */
    public void onClickChangeColor(View v) {
        int previousColor = color;
        color = ((CircleView) v).getCircleColor();
        Colors.colorChange(messageIcon, previousColor, color);
        Colors.colorChange(emojiFragmentLayout, previousColor, color);
        Colors.colorChange(whiteCircle.getBackground(), previousColor, color);
        Colors.colorChange(actionLayout, previousColor, color);
        Colors.changeActionBar(activity, previousColor, color);

        eta.setTextColor(color);
        etaTime.setTextColor(color);
        Animations.scaleBounceView(1, v);
        push.setColor(color);
        Animations.bounce(v);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(messageEditText);
        // keep a zero-width space in the message text
        if (!messageEditText.getText().toString().contains("\u200B"))
            messageEditText.getText().append('\u200b');
    }

    /**
     * In icon mode the emoji is mapped to a drawable. Its entry name goes to iconResName, which
     * sendPush stores, and the emoji code goes to push. In text mode the emoji is appended after
     * making sure the text holds a zero-width space.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        if (editEmojiIcon) {
            int icon = EmojiconHelper.getResIdByEmoji(emojicon.getEmoji(), this);
            messageIcon.setImageResource(icon);
            iconResName = getResources().getResourceEntryName(icon);
            push.setIconEmojiCode(emojicon.getEmoji());
        } else {
            if (!messageEditText.getText().toString().contains("\u200b"))
                messageEditText.getText().append('\u200b');
            messageEditText.append(emojicon.getEmoji());
        }
    }

    /**
     * Creates the fragment the first time, then slides the panel up.
     */
    private void showEmojiFragment() {
        setupEmojiconFragment();
        Animations.moveFromBottom(emojiFragmentLayout, 150);
    }

    /**
     * Only acts when the panel is visible; the icon's rotation stops with it.
     */
    private void hideEmojiFragment() {
        if (emojiFragmentLayout.isShown()) {
            messageIcon.clearAnimation();
            Animations.moveToBottom(emojiFragmentLayout);
            emojiFragmentLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Back closes the topmost layer first: the emoji panel, then the card, then the map, and only
     * then the base behavior.
     */
    @Override
    public void onBackPressed() {
        if (emojiFragmentLayout != null && emojiFragmentLayout.isShown()) hideEmojiFragment();
        else if (cardLayout != null && cardLayout.isShown()) {
            hidePushCreation(true, false);
        } else if (map != null && map.isShown()) hideMap();
        else super.onBackPressed();
    }

    /**
     * Closes the emoji panel and opens the place search dialog.
     */
    public void onClickAddMap(View v) {
        hideEmojiFragment();
        new DialogAutoCompletePlace(this).show();
    }

    /**
     * Opens the camera directly; openImageIntent, the chooser with the gallery, is not used here.
     */
    public void onClickTakePhoto(View v) {
        startCamera();
    }

    /**
     * Builds a chooser with the gallery plus one capture intent for each camera app. All of them
     * write to the same outputFileUri, a file in MyDir on external storage named by the current
     * milliseconds.
     */
    private void openImageIntent() {
        Dr.w("camim " + photoImageView);
        // Determine Uri of camera image to save.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
        root.mkdirs();
        final String fname = String.valueOf(System.currentTimeMillis());
        final File imageFile = new File(root, fname);
        outputFileUri = Uri.fromFile(imageFile);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

        // Uses request code 1, the same as startCamera, so onActivityResult handles both.
        activity.startActivityForResult(chooserIntent, 1);
        Dr.w("camim " + photoImageView);
    }

    /**
     * Captures into a new timestamp-named file under MyDir and remembers its Uri, because the
     * camera result may not carry one.
     */
    private void startCamera() {
        hideEmojiFragment();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
        root.mkdirs();
        String fname = String.valueOf(System.currentTimeMillis());
        File imageFile = new File(root, fname);
        outputFileUri = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Dr.w("camim " + photoImageView);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri photoUri = data == null ? null : data.getData();
                    if (photoUri == null) {
                        photoUri = outputFileUri;
                    }
                    Bitmap bitmap = Util.getDownsampledBitmap(getApplicationContext(), photoUri, 400, 400);
                    Dr.w("cam " + activity);
                    Dr.w("cam " + bitmap);
                    Dr.w("camim " + photoImageView);
                    Dr.w("cam " + (data != null ? data.getData() : null));
                    Dr.w("cam " + outputFileUri);
                    photoImageView.setImageBitmap(bitmap);
                    push.bitmap = bitmap;
                    Dr.w(push.bitmap);
                    photoImageView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (shareActivity) finish();
                if (cardLayout != null && cardLayout.isShown()) {
                    hidePushCreation(true, false);
                } else if (showSettings) {
                    quitSettings();
                } else if (map != null && map.isShown()) {
                    hideMap();
                } else {
                    BaseApplication.getEventBus().post(new OnBackPressedEvent(true));
                }
                break;
            case R.id.action_send:
                // Sends first, then closes with the slide to the right that marks a saved push.
                sendPush();
                hidePushCreation(true, true);
                if (shareActivity) finish();
                break;
            case R.id.action_hot:
                pushListView.setFilter(PushListView.Filter.Hot);
                break;
            case R.id.action_map:
                onShowMap();
                // The map stub is inflated on first use, and mapHelper is created with it; later
                // uses only show the view. init runs each time.
                if (map != null) {
                    map.setVisibility(View.VISIBLE);
                } else {
                    ViewStub view = (ViewStub) findViewById(R.id.mapContainer);
                    view.inflate();
                    map = findViewById(R.id.map);
                    mapHelper = new MapHelper(activity);
                }
                mapHelper.init(map);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    private void onShowMap() {
        getSupportActionBar().setTitle(getString(R.string.push_map));
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        activity.clearMenu();
    }

    @SuppressWarnings("ConstantConditions")
    private void hideMap() {
        getSupportActionBar().setTitle("");
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        map.setVisibility(View.GONE);
        activity.showMapIcon();
    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
        alarmDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmDate.set(Calendar.MINUTE, minute);
        updateTimePickers();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        alarmDate.set(Calendar.YEAR, year);
        alarmDate.set(Calendar.MONTH, month);
        alarmDate.set(Calendar.DAY_OF_MONTH, day);
        updateTimePickers();
    }

    /**
     * Created once and placed into the emojicons container; later calls reuse it.
     */
    private void setupEmojiconFragment() {
        if (emojiconsFragment == null) {
            emojiconsFragment = new EmojiconsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, emojiconsFragment).commit();
        }
    }


}
