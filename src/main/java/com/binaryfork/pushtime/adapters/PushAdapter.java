/*
 * Feeds a list of Push items to a ListView, drawing each one as a row with its message, an emoji
 * icon on a progress pie, time views, a category or sender/receiver line, a link and a photo. It
 * also supplies undo rows for swipe-to-dismiss. The backing list comes from the caller and is
 * changed in place by add and by sorting. sortAndUpdate reorders the list by the user's sort
 * preference or by subscriber count, hides the progress view and redraws. Tapping a pie shows that
 * push as a notification at once.
 */
package com.binaryfork.pushtime.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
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
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.EmojiconHelper;
import com.binaryfork.pushtime.utils.TimeHelper;
import com.binaryfork.pushtime.view.ViewHolder;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Insertable;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PushAdapter
        extends BaseAdapter
        implements StateAdapter, Insertable<Push>, UndoAdapter {

    /**
     * Read once in the constructor straight from the current Parse user, so the adapter expects a
     * user to be logged in when it is built.
     */
    private final String currentUsername;

    private ViewHolder.OnViewHolderClickListener onClickListener;

    private ViewHolder.OnSwipeListener onSwipeListener;

    private ArrayList<Push> data;

    private LayoutInflater mInflater;

    private View progressView;

    /**
     * Filled at construction and refreshed only when updateSubscribedPushes is called.
     */
    private List<String> subscribedPushes;

    /**
     * Index of the most recent insert, or -1 when none is pending; getView uses it to play a
     * one-time pie animation.
     */
    private int justAddedPosition = -1;

    /**
     * Picks the order used by sortAndUpdate: false applies the user's sorting preference, and true
     * sorts by subscriber count.
     */
    public boolean sortByPopularity = false;

    private Activity activity;

    public PushAdapter(Activity activity, ArrayList<Push> data) {
        this.activity = activity;
        this.data = data;
        this.mInflater = activity.getLayoutInflater();
        this.currentUsername = ParseUser.getCurrentUser().getUsername();
        updateSubscribedPushes();
    }

    public void setOnSwipeListener(ViewHolder.OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    public void updateSubscribedPushes() {
        subscribedPushes = ParseCallsUser.getPushes();
    }

    @Override
    public void add(int position, @NonNull Push push) {
        // Records the position before inserting so the next getView can animate it; observers are
        // not notified here.
        this.justAddedPosition = position;
        data.add(position, push);
    }

    public void sortAndUpdate() {
        if (!this.sortByPopularity) {
            sortUserPushes();
        } else {
            sortPublicPushes();
        }
        onProgressFinished();
        notifyDataSetChanged();
    }

    private void sortUserPushes() {
        Collections.sort(data, new Comparator<Push>() {
            public int compare(Push lhs, Push rhs) {
                // The preference is read again on every comparison. TIME_LEFT puts smaller
                // progress periods first, while CATEGORY and COLOR sort in descending order.
                // Creation time puts the newest first, and any unknown value falls through to
                // creation order.
                switch (SettingsActivity.getSorting(activity.getApplicationContext())) {
                    case SettingsActivity.PREF_SORTING_TIME_LEFT:
                        return Long.compare(lhs.getProgressPeriod(), rhs.getProgressPeriod());

                    case SettingsActivity.PREF_SORTING_CATEGORY:
                        return Integer.compare(rhs.getCategory(), lhs.getCategory());

                    case SettingsActivity.PREF_SORTING_COLOR:
                        return Integer.compare(rhs.getColor(), lhs.getColor());

                    default:
                    case SettingsActivity.PREF_SORTING_CREATION:
                        return Long.compare(rhs.getCreatedTime(), lhs.getCreatedTime());
                }
            }
        });
    }

    public void sortPublicPushes() {
        Collections.sort(data, new Comparator<Push>() {
            public int compare(Push lhs, Push rhs) {
                // The arguments are swapped so that pushes with more subscribers come first; for
                // example, counts 3, 10, 1 become 10, 3, 1.
                return Integer.compare(rhs.getSubscribersCount(), lhs.getSubscribersCount());
            }
        });
    }

    @Override
    public void setProgressView(View v) {
        this.progressView = v;
    }

    public void onProgressStart() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            Animations.fadeIn(progressView);
        }
    }

    public void onProgressFinished() {
        // isShown is true only when the view and all its ancestors are visible, so a progress view
        // that is already hidden or detached is not faded again.
        if (progressView != null && progressView.isShown()) {
            Animations.fadeOutAndHideView(progressView);
        }
    }

    /**
     * Given to each newly built ViewHolder; it looks up the push by position in the current list
     * at click time.
     */
    private ViewHolder.OnViewPieClickListener getPieClickListener() {
        return new ViewHolder.OnViewPieClickListener() {
            @Override
            public void onClick(int position, View view) {
                Animations.bounce(view);
                PushReceiver.showNotificationInstantly(data.get(position), activity.getApplicationContext());
            }
        };
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return data.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Row views are reused. Only a fresh inflate builds a ViewHolder, and it is wired with the
        // pie and swipe listeners set at that moment.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.push_item, parent, false);
            viewHolder = new ViewHolder(convertView, onClickListener, getPieClickListener(), onSwipeListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Push push = data.get(position);

        if (TextUtils.isEmpty(push.getText())) {
            viewHolder.txtMessage.setVisibility(View.GONE);
        } else {
            viewHolder.txtMessage.setVisibility(View.VISIBLE);
            viewHolder.txtMessage.setText(push.getText());
        }

        String iconResName = push.getIconResName();
        if (!TextUtils.isEmpty(iconResName)) {
            int iconResId = EmojiconHelper.getResIdByName(iconResName, activity.getApplicationContext());
            viewHolder.pieIcon.setImageResource(iconResId);
            viewHolder.pieIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pieIcon.setVisibility(View.INVISIBLE);
        }

        // Resetting the marker first makes the intro run only once, and it is tied to row 0 rather
        // than to the stored position. The pie restarts from -1 and animates up to 100.
        if (justAddedPosition != -1 && position == 0) {
            justAddedPosition = -1;
            viewHolder.pieIcon.setProgress(-1);
            viewHolder.pieIcon.animatePieProgress(100, 500);
        }

        TimeHelper.setupTimeViews(push, viewHolder.txtEta, viewHolder.txtTime, viewHolder.pieIcon);

        // Category 0 means no category. A categorized push shows the category name, and a push
        // that is not copied adds a share count, so 1 gives ", 1 share" and 3 gives ", 3 shares".
        if (push.getCategory() != 0) {
            viewHolder.txtCategory.setVisibility(View.VISIBLE);
            viewHolder.txtCategory.setText(Categories.getName(activity.getApplicationContext(), push.getCategory()));
            if (!push.getCopied()) {
                viewHolder.txtCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                int pinCount = push.getSubscribersCount();
                viewHolder.txtCategory.append(", " + push.getSubscribersCount() + (pinCount == 1 ? " share" : " shares"));
            } else {
                viewHolder.txtCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_received, 0);
            }
        } else if (!TextUtils.isEmpty(push.getUserReceiver())) {
            viewHolder.txtCategory.setVisibility(View.VISIBLE);
            if (push.getUserReceiver().equals(currentUsername)) {
                viewHolder.txtCategory.setText("from " + push.getUsername());
                viewHolder.txtCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_received, 0);
            } else {
                viewHolder.txtCategory.setText("to " + push.getUserReceiver());
                viewHolder.txtCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sent, 0);
            }
        } else {
            // Text and visibility are both reset because the row may be recycled from a push that
            // had a label.
            viewHolder.txtCategory.setText("");
            viewHolder.txtCategory.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(push.getUrl())) {
            viewHolder.txtUrl.setText(push.getUrl());
            viewHolder.txtUrl.setVisibility(View.VISIBLE);
            viewHolder.txtUrl.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intents.openUrl(activity, push.getUrl());
                        }
                    }
            );
        } else {
            viewHolder.txtUrl.setVisibility(View.GONE);
        }

        // A photo is shown only when both the photo and its URL exist; otherwise the image is
        // cleared so a recycled row does not keep the previous picture.
        if (push.getPhoto() != null && push.getPhotoUrl() != null) {
            viewHolder.photo.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(push.getPhotoUrl()).into(viewHolder.photo);
        } else {
            viewHolder.photo.setImageResource(0);
            viewHolder.photo.setVisibility(View.GONE);
        }

        final ViewHolder holder = viewHolder;
        // Set again on every bind and capturing the push directly, so a tap shows the push most
        // recently bound to this row.
        viewHolder.pieIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animations.bounce(holder.pieIcon);
                PushReceiver.showNotificationInstantly(push, activity.getApplicationContext());
            }
        });

        return convertView;
    }

    @NonNull
    @Override
    public View getUndoView(int position, View convertView, @NonNull ViewGroup parent) {
        // Logs the parent's measured height; the undo layout is inflated only when there is no
        // view to reuse.
        Dr.w(parent.getMeasuredHeight());
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.undo_row, parent, false);
        }

        return view;
    }

    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        // Returns the button inside the undo row that triggers the undo.
        return view.findViewById(R.id.undo_row_undobutton);
    }

}
