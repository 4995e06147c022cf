/*
 * Holds plain references to the views of one row and is not tied to RecyclerView; with no
 * constructor or logic, every field starts null until it is assigned.
 */
package com.binaryfork.pushtime.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderSimple {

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
    public ImageView deleteIcon;
    public ImageView iconSent;

}
