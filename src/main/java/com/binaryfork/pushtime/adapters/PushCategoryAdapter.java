/*
 * Lists IconTitleItem entries, mixing section headers with icon rows whose icon padding depends on
 * whether the item is a colour category. When showDelete is set, rows flagged for deletion show a
 * delete icon. Tapping that icon removes the friend named by the row title through ParseCallsUser
 * and posts a FriendDeletedEvent on the application event bus. A loading view registered through
 * setProgressView is hidden whenever notifyDataSetChanged runs, starting with the first call.
 */
package com.binaryfork.pushtime.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.IconTitleItem;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.bus.FriendDeletedEvent;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.view.ViewHolderSimple;

import java.util.ArrayList;

public class PushCategoryAdapter extends BaseAdapter implements StateAdapter {

    private final LayoutInflater inflater;

    private final Activity activity;

    /**
     * Read inside getView, so a change takes effect only after the list is redrawn, for example by
     * notifyDataSetChanged.
     */
    public boolean showDelete;

    private View loadingView;

    private ArrayList<IconTitleItem> data;

    public PushCategoryAdapter(Activity activity, ArrayList<IconTitleItem> data) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.data = data;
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
        return data.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconTitleItem pushCategory = data.get(position);
        // Rows are inflated fresh on every call and convertView is never reused, so a header
        // layout can never be rebound as an item row or the reverse.
        ViewHolderSimple viewHolder = new ViewHolderSimple();
        View view;
        if (pushCategory.isSectionTitle) {
            view = inflater.inflate(R.layout.item_section_title, parent, false);
            viewHolder.txtMessage = (TextView) view.findViewById(R.id.title);
            view.setOnClickListener(null);
        } else {
            view = inflater.inflate(R.layout.push_category_item, parent, false);
            viewHolder.view = view;
            viewHolder.txtMessage = (TextView) view.findViewById(R.id.title);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.deleteIcon = (ImageView) view.findViewById(R.id.deleteIcon);
        }
        // Both row types carry a title view, so the title is set before the branch that handles
        // item-only views.
        viewHolder.txtMessage.setText(pushCategory.getTitle());
        if (!pushCategory.isSectionTitle) {
            int iconPadding;
            // Colour categories and other items take different padding dimensions, so the icon
            // area changes size with the category type.
            if (pushCategory.isColorCategory()) {
                iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.category_item_image_padding_color);
            } else {
                iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.category_item_image_padding_default);
            }
            if (viewHolder.icon != null) {
                viewHolder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            }
            // The delete icon appears only when deletion mode is on and the item itself allows
            // deletion. Otherwise the listener is cleared so a hidden icon holds no stale action.
            if (showDelete && pushCategory.deleteIcon) {
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                // The row title is also the friend's username passed to the delete action.
                viewHolder.deleteIcon.setOnClickListener(getDeleteListener(pushCategory.getTitle()));
            } else {
                viewHolder.deleteIcon.setVisibility(View.GONE);
                viewHolder.deleteIcon.setOnClickListener(null);
            }
            viewHolder.icon.setImageResource(pushCategory.getIconRes());
        }

        return view;
    }

    @Override
    public void setProgressView(View v) {
        this.loadingView = v;
    }

    /**
     * Overridden so that every data refresh also hides the loading view.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        onLoaded();
    }

    private void onLoaded() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener getDeleteListener(final String username) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friend is removed through ParseCallsUser and then announced on the event bus
                // so listeners can react. The adapter's own list is left unchanged here.
                Dr.w(username);
                ParseCallsUser.removeFriend(username);
                BaseApplication.getEventBus().post(new FriendDeletedEvent(username));
            }
        };
    }
}
