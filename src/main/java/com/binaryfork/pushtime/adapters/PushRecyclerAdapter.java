/*
 * Binds a list of Push objects into RecyclerView rows and keeps that list sorted. The caller's
 * list is used in place, so add and the sorts change it and then notify the RecyclerView.
 * onBindViewHolder reads the list by position to fill the message, emoji pie icon, time, category
 * or sender line, URL and photo. sortByPopularity picks the order: subscriber count, or else the
 * user's sort setting. A progress view given through setProgressView is faded in by
 * onProgressStart and out by sortAndUpdate, so it must be set before either runs.
 */
package com.binaryfork.pushtime.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.binaryfork.pushtime.Intents;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.SettingsActivity;
import com.binaryfork.pushtime.animations.Animations;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushReceiver;
import com.binaryfork.pushtime.utils.Categories;
import com.binaryfork.pushtime.utils.EmojiconHelper;
import com.binaryfork.pushtime.utils.TimeHelper;
import com.binaryfork.pushtime.view.ViewHolder;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages items in pushes list
 */
@Deprecated
public class PushRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> implements StateAdapter {

    private Activity activity;
    /**
     * The caller's own list, not a copy, so changes made here and by the caller are seen by both.
     */
    private ArrayList<Push> data;
    private LayoutInflater mInflater;
    private ViewHolder.OnViewHolderClickListener onClickListener;
    /**
     * Read once at construction, so the constructor needs a logged-in Parse user; binding compares
     * each push's receiver against this name.
     */
    private final String currentUsername;
    private ViewHolder.OnSwipeListener onSwipeListener;
    /**
     * Set by add and cleared by the next bind of position 0; -1 means there is no pie animation to
     * play.
     */
    private int justAddedPosition = -1;
    /**
     * Notify ids of the pushes the user is subscribed to, cached until updateSubscribedPushes runs
     * again; may be null, which binding checks.
     */
    private List<String> subscribedPushes;
    private View progressView;

    /**
     * On the next sortAndUpdate, false sorts by the user's setting and true sorts by subscriber
     * count.
     */
    public boolean sortByPopularity = false;

    public PushRecyclerAdapter(Activity activity, ArrayList<Push> pushesList, ViewHolder.OnViewHolderClickListener listener) {
        this.activity = activity;
        data = pushesList;
        onClickListener = listener;
        mInflater = activity.getLayoutInflater();
        currentUsername = ParseUser.getCurrentUser().getUsername();
        updateSubscribedPushes();
    }

    /**
     * Must be set before rows are created, because each ViewHolder receives the listener only in
     * onCreateViewHolder.
     */
    public void setOnSwipeListener(ViewHolder.OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    /**
     * Rows bound after this call see the new list; rows already on screen pick it up only on their
     * next bind.
     */
    public void updateSubscribedPushes() {
        subscribedPushes = ParseCallsUser.getPushes();
    }


    /**
     * Stores the index so the pie animation plays, and inserts the push into the shared list at
     * that index.
     */
    public void add(Push push, final int index) {
        justAddedPosition = index;
        notifyItemInserted(index);
        data.add(index, push);
    }

    /**
     * Sorts the shared list in place, hides the progress view, then rebinds every row, since any
     * item may have moved.
     */
    public void sortAndUpdate() {
        if (sortByPopularity == false) {
            sortUserPushes();
        } else {
            sortPublicPushes();
        }
        onProgressFinished();
        notifyDataSetChanged();
    }

    private void sortUserPushes() {
        Collections.sort(data, new Comparator<Push>() {
            @Override
            public int compare(Push p1, Push p2) {
                // The sort setting is read on every comparison; anything else sorts newest first.
                switch (SettingsActivity.getSorting(activity.getApplicationContext())) {
                    case SettingsActivity.PREF_SORTING_TIME_LEFT: {
                        // Ascending, so the push with the smaller progress period comes first.
                        return Long.compare(p1.getProgressPeriod(), p2.getProgressPeriod());
                    }
                    case SettingsActivity.PREF_SORTING_CATEGORY: {
                        // Descending category number, e.g. categories 1, 3, 2 come out as 3, 2, 1.
                        return Integer.compare(p2.getCategory(), p1.getCategory());
                    }
                    case SettingsActivity.PREF_SORTING_COLOR: {
                        return Integer.compare(p2.getColor(), p1.getColor());
                    }
                    default: {
                        // Larger created time sorts first; equal times keep their order.
                        return Long.compare(p2.getCreatedTime(), p1.getCreatedTime());
                    }
                }
            }
        });
    }

    public void sortPublicPushes() {
        Collections.sort(data, new Comparator<Push>() {
            @Override
            public int compare(Push p1, Push p2) {
                // Most subscribers first.
                return Integer.compare(p2.getSubscribersCount(), p1.getSubscribersCount());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every holder gets the same click, pie-click and swipe listeners; the holder supplies the
        // position.
        View v = mInflater.inflate(R.layout.push_item, viewGroup, false);
        return new ViewHolder(v, onClickListener, getPieClickListener(), onSwipeListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Each branch below sets visibility both ways, because a recycled holder keeps whatever
        // the previous push set.
        Push push = data.get(i);

        // Push Message text
        if (TextUtils.isEmpty(push.getText())) {
            viewHolder.txtMessage.setVisibility(View.GONE);
        } else {
            viewHolder.txtMessage.setVisibility(View.VISIBLE);
            viewHolder.txtMessage.setText(push.getText());
        }

        // Emoji Icon animation
        String iconName = push.getIconResName();
        if (!TextUtils.isEmpty(iconName)) {
            int iconResId = EmojiconHelper.getResIdByName(iconName, activity.getApplicationContext());
            viewHolder.pieIcon.setImageResource(iconResId);
            viewHolder.pieIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pieIcon.setVisibility(View.INVISIBLE);
        }

        // Only row 0 is checked, not the stored index; clearing the flag makes the pie animate
        // from -1 to 100 just once.
        if (justAddedPosition != -1 && i == 0) {
            justAddedPosition = -1;
            viewHolder.pieIcon.setProgress(-1);
            viewHolder.pieIcon.animatePieProgress(100, 500);
        }

        TimeHelper.setupTimeViews(push, viewHolder.txtEta, viewHolder.txtTime, viewHolder.pieIcon);

        // Category and display type
        viewHolder.iconSent.setVisibility(View.GONE);
        // Shown again because the last branch below hides it, and a recycled row would otherwise
        // stay hidden.
        viewHolder.txtCategory.setVisibility(View.VISIBLE);

        // A nonzero category takes priority over the sender and receiver line.
        if (push.getCategory() != 0) {
            viewHolder.txtCategory.setText(Categories.getName(activity.getApplicationContext(), push.getCategory()));
            if (subscribedPushes != null && subscribedPushes.contains(push.getNotifyId())) {
                viewHolder.iconSent.setVisibility(View.VISIBLE);
                viewHolder.iconSent.setImageResource(R.drawable.ic_received);
            }
            int pinCount = push.getSubscribersCount();
            // Appends the share count with a plural, e.g. 1 gives ", 1 share" and 3 gives ", 3
            // shares".
            viewHolder.txtCategory.append(", " + push.getSubscribersCount() + (pinCount == 1 ? " share" : " shares"));
        } else if (!TextUtils.isEmpty(push.getUserReceiver())) {
            viewHolder.iconSent.setVisibility(View.VISIBLE);
            // A push to the current user reads "from <sender>" with the received icon; any other
            // reads "to <receiver>" with the sent icon.
            if (push.getUserReceiver().equals(currentUsername)) {
                viewHolder.txtCategory.setText("from " + push.getUsername());
                viewHolder.iconSent.setImageResource(R.drawable.ic_received);
            } else {
                viewHolder.txtCategory.setText("to " + push.getUserReceiver());
                viewHolder.iconSent.setImageResource(R.drawable.ic_sent);
            }

        } else {
            viewHolder.txtCategory.setText("");
            viewHolder.txtCategory.setVisibility(View.GONE);
        }

        // Url
        if (!TextUtils.isEmpty(push.getUrl())) {
            viewHolder.txtUrl.setText(push.getUrl());
            viewHolder.txtUrl.setVisibility(View.VISIBLE);
            // A new listener is set on each bind, so a recycled row opens the URL of the push it
            // now shows.
            viewHolder.txtUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intents.openUrl(activity, push.getUrl());
                }
            });
        } else {
            viewHolder.txtUrl.setVisibility(View.GONE);
        }

        // Photo
        if (push.getPhoto() != null && push.getPhotoUrl() != null) {
            viewHolder.photo.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(push.getPhotoUrl()).into(viewHolder.photo);
        } else {
            viewHolder.photo.setImageResource(0);
            viewHolder.photo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void setProgressView(View v) {
        progressView = v;
    }

    /**
     * Paired with onProgressFinished, which sortAndUpdate calls when sorting ends.
     */
    public void onProgressStart() {
        progressView.setVisibility(View.VISIBLE);
        Animations.fadeIn(progressView);
    }

    public void onProgressFinished() {
        // Fades out only while the view is on screen, so repeated calls do not rerun the
        // animation.
        if (progressView.isShown()) {
            Animations.fadeOutAndHideView(progressView);
        }
    }

    /**
     * Position i comes from the clicked holder; the icon bounces and the push at that index is
     * shown as a notification at once.
     */
    private ViewHolder.OnViewPieClickListener getPieClickListener() {
        return new ViewHolder.OnViewPieClickListener() {
            @Override
            public void onClick(int i, View v) {
               Animations.bounce(v);
               PushReceiver.showNotificationInstantly(data.get(i), activity.getApplicationContext());
            }
        };
    }
}
