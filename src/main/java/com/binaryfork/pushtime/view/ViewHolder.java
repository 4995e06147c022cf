/*
 * Holds the views of one list row for a RecyclerView and declares the callbacks a row can report:
 * a tap, a tap on its pie icon, and a left or right swipe, each with the row position.
 */
package com.binaryfork.pushtime.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.binaryfork.pushtime.R;

public class ViewHolder extends RecyclerView.ViewHolder {

    public PieImageView pieIcon;
    public TextView txtHeader;
    public TextView txtCategory;
    public TextView txtMessage;
    public TextView txtEta;
    public TextView txtTime;
    public TextView txtUrl;
    public ImageView photo;
    public View view;
    public ImageView icon;
    public TextView txtPins;
    public ImageView iconSent;

    public ViewHolder(View view, OnViewHolderClickListener listener, OnViewPieClickListener pieClickListener, OnSwipeListener onSwipeListener) {
        super(view);
        // Seven views are looked up by id once here. txtHeader, view, icon, txtPins and iconSent
        // are not set and stay null unless other code assigns them.
        txtMessage = (TextView) view.findViewById(R.id.title);
        txtEta = (TextView) view.findViewById(R.id.eta);
        txtTime = (TextView) view.findViewById(R.id.etaTime);
        txtUrl = (TextView) view.findViewById(R.id.url);
        pieIcon = (PieImageView) view.findViewById(R.id.icon);
        txtCategory = (TextView) view.findViewById(R.id.category);
        photo = (ImageView) view.findViewById(R.id.photo);
    }


    public interface OnViewHolderClickListener {
        public void onClick(int position, View view);
    }

    public interface OnViewPieClickListener {
        public void onClick(int position, View view);
    }

    /**
     * PushRecyclerView treats the reported position as an index into its pushes list.
     */
    public interface OnSwipeListener {
        public void onSwipeLeft(int position);

        public void onSwipeRight(int position);
    }

}
