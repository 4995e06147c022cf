/*
 * Supplies a Spinner's views from a list of IconTitleItem objects. The closed spinner shows only
 * the item title through titleLayoutId, while the open list uses itemLayoutId with a title and an
 * optional icon. Both paths store a ViewHolderSimple in the view's tag, so reused views skip the
 * lookups. The layout ids are public and are read only when a view is first inflated.
 */
package com.binaryfork.pushtime.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.binaryfork.pushtime.IconTitleItem;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.view.ViewHolderSimple;

import java.util.ArrayList;

/**
 * BaseAdapter passed like custom to Spinner
 */
public class SpinnerObjectAdapter extends BaseAdapter {

    private ArrayList<IconTitleItem> data;
    private LayoutInflater mInflater;

    public int titleLayoutId = R.layout.push_category_title;
    public int itemLayoutId = R.layout.push_category_item;


    public SpinnerObjectAdapter(Context context, ArrayList<IconTitleItem> list) {
        data = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Ids come from the item's hashCode, so two items with equal hashes get the same id.
        return data.get(i).hashCode();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolderSimple viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(titleLayoutId, parent, false);
            viewHolder = new ViewHolderSimple();
            // The root of titleLayoutId must itself be a TextView, since the inflated view is cast
            // directly.
            viewHolder.txtHeader = (TextView) convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderSimple) convertView.getTag();
        }
        IconTitleItem spinnerItem = data.get(i);
        viewHolder.txtHeader.setText(spinnerItem.getTitle());
        return convertView;
    }

    @Override
    public View getDropDownView(int i, View convertView, ViewGroup parent) {
        ViewHolderSimple viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(itemLayoutId, parent, false);
            viewHolder = new ViewHolderSimple();
            // Children are looked up once per inflation; a reused view gets its holder back from
            // the tag.
            viewHolder.txtHeader = (TextView) convertView.findViewById(R.id.title);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderSimple) convertView.getTag();
        }
        IconTitleItem spinnerItem = data.get(i);
        viewHolder.txtHeader.setText(spinnerItem.getTitle());
        // A zero resource id means no icon, and then the image is left as it is.
        if (spinnerItem.getIconRes() != 0) {
            viewHolder.icon.setImageResource(spinnerItem.getIconRes());
        }
        if (!TextUtils.isEmpty(spinnerItem.time)) {
            viewHolder.txtTime.setText(spinnerItem.time);
        }
        return convertView;
    }
}
