/*
 * Feeds Push objects from the caller's list into rows built from push_item, and keeps that list
 * sorted. getView inflates a row only when no view is recycled and keeps its ViewHolder in the
 * view tag. It then fills the message, emoji pie icon, time, category or sender line, URL and
 * photo. The order follows sortByPopularity or else the user's sort setting. sortAndUpdate fades
 * out a progress view, which must first be given through setProgressView.
 */
package com.binaryfork.pushtime.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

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
public class oldPushAdapter extends BaseAdapter implements StateAdapter {

    private Activity activity;
    /**
     * The caller's own list; add and the sorts change it in place.
     */
    private ArrayList<Push> data;
    private LayoutInflater mInflater;
    private ViewHolder.OnViewHolderClickListener onClickListener;
    /**
     * Taken from the Parse user at construction, which requires someone to be logged in.
     */
    private final String currentUsername;
    private ViewHolder.OnSwipeListener onSwipeListener;
    /**
     * -1 when no pie animation is pending; add sets it and the next getView for row 0 clears it.
     */
    private int justAddedPosition = -1;
    /**
     * Cached notify ids of subscribed pushes; refreshed only by updateSubscribedPushes and checked
     * for null before use.
     */
    private List<String> subscribedPushes;
    private View progressView;

    /**
     * Read by sortAndUpdate: true orders by subscriber count, false by the sort setting.
     */
    public boolean sortByPopularity = false;

    public oldPushAdapter(Activity activity, ArrayList<Push> pushesList, ViewHolder.OnViewHolderClickListener listener) {
        this.activity = activity;
        data = pushesList;
        onClickListener = listener;
        mInflater = activity.getLayoutInflater();
        currentUsername = ParseUser.getCurrentUser().getUsername();
        updateSubscribedPushes();
    }

    /**
     * Affects only rows inflated afterward, since the listener is handed to each ViewHolder when
     * it is created.
     */
    public void setOnSwipeListener(ViewHolder.OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void updateSubscribedPushes() {
        subscribedPushes = ParseCallsUser.getPushes();
    }


    /**
     * Inserts first, then notifies, so the list reads the new count and rebinds every visible row.
     */
    public void add(Push push, final int index) {
        justAddedPosition = index;
        data.add(index, push);
        notifyDataSetChanged();
    }

    /**
     * Sorts in place, hides the progress view and redraws all rows, since any position may have
     * changed.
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
                // Setting read per comparison; anything else sorts newest first.
                switch (SettingsActivity.getSorting(activity.getApplicationContext())) {
                    case SettingsActivity.PREF_SORTING_TIME_LEFT: {
                        // Smallest progress period first.
                        return Long.compare(p1.getProgressPeriod(), p2.getProgressPeriod());
                    }
                    case SettingsActivity.PREF_SORTING_CATEGORY: {
                        // Highest category number first.
                        return Integer.compare(p2.getCategory(), p1.getCategory());
                    }
                    case SettingsActivity.PREF_SORTING_COLOR: {
                        return Integer.compare(p2.getColor(), p1.getColor());
                    }
                    default: {
                        return Long.compare(p2.getCreatedTime(), p1.getCreatedTime());
                    }
                }
            }
        });
    }

    /**
     * Public, so it can run without sortAndUpdate; in that case the caller must notify the list
     * itself.
     */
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
    public void setProgressView(View v) {
        progressView = v;
    }

    /**
     * Needs setProgressView first; sortAndUpdate ends it through onProgressFinished.
     */
    public void onProgressStart() {
        progressView.setVisibility(View.VISIBLE);
        Animations.fadeIn(progressView);
    }

    public void onProgressFinished() {
        // Fades out only a view that is showing, so a call after it is hidden does nothing.
        if (progressView.isShown()) {
            Animations.fadeOutAndHideView(progressView);
        }
    }

    private ViewHolder.OnViewPieClickListener getPieClickListener() {
        return new ViewHolder.OnViewPieClickListener() {
            @Override
            public void onClick(int i, View v) {
                Animations.bounce(v);
                // The index comes from the clicked holder and picks the push to show as a
                // notification right away.
                PushReceiver.showNotificationInstantly(data.get(i), activity.getApplicationContext());
            }
        };
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the push's hashCode, so equal hashes give equal ids.
        return data.get(i).hashCode();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled convertView already holds its ViewHolder in the tag, so children are found
        // once per inflation.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.push_item, parent, false);
            viewHolder = new ViewHolder(convertView, onClickListener, getPieClickListener(), onSwipeListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Final because the URL click listener below reads it after getView returns.
        final Push push = data.get(i);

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

        // Checks row 0 rather than the stored index; clearing the flag makes the pie animate from
        // -1 to 100 only once.
        if (justAddedPosition != -1 && i == 0) {
            justAddedPosition = -1;
            viewHolder.pieIcon.setProgress(-1);
            viewHolder.pieIcon.animatePieProgress(100, 500);
        }

        TimeHelper.setupTimeViews(push, viewHolder.txtEta, viewHolder.txtTime, viewHolder.pieIcon);

        // Category and display type
        viewHolder.iconSent.setVisibility(View.GONE);

        // A category takes priority over the sender and receiver line.
        if (push.getCategory() != 0) {
            viewHolder.txtCategory.setText(Categories.getName(activity.getApplicationContext(), push.getCategory()));
            if (subscribedPushes != null && subscribedPushes.contains(push.getNotifyId())) {
                viewHolder.iconSent.setVisibility(View.VISIBLE);
                viewHolder.iconSent.setImageResource(R.drawable.ic_received);
            }
        } else if (!TextUtils.isEmpty(push.getUserReceiver())) {
            viewHolder.iconSent.setVisibility(View.VISIBLE);
            // With the current user as receiver the row reads "from <sender>" with the received
            // icon; otherwise it reads "to <receiver>" with the sent icon.
            if (push.getUserReceiver().equals(currentUsername)) {
                viewHolder.txtCategory.setText("from " + push.getUsername());
                viewHolder.iconSent.setImageResource(R.drawable.ic_received);
            } else {
                viewHolder.txtCategory.setText("to " + push.getUserReceiver());
                viewHolder.iconSent.setImageResource(R.drawable.ic_sent);
            }

        } else {
            viewHolder.txtCategory.setText("");
        }

        // Url
        if (!push.getUrl().isEmpty()) {
            viewHolder.txtUrl.setText(push.getUrl());
            viewHolder.txtUrl.setVisibility(View.VISIBLE);
            // Replaced on every bind, so a recycled row opens the URL of its current push.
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
        return convertView;
    }
}
