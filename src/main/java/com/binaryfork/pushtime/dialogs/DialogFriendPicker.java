/*
 * Builds a dimmed list dialog that shows the given friends followed by the categories from
 * Categories.iconTitleItems, and reports the choice as a DialogFriendPickedEvent on the event bus.
 * The constructor fills the list but does not show the dialog, so callers must call show(). A tap
 * on an item whose id is above zero posts that id as a category. Any other tap posts the item's
 * title as a friend name, and cancel posts a null name; each path then dismisses the dialog.
 */
package com.binaryfork.pushtime.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.IconTitleItem;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.adapters.PushCategoryAdapter;
import com.binaryfork.pushtime.bus.DialogFriendPickedEvent;
import com.binaryfork.pushtime.utils.Categories;

import java.util.ArrayList;

public class DialogFriendPicker {

    private final Activity activity;
    private AlertDialog alertDialog;
    private final ListView listView;
    private ArrayList<IconTitleItem> items;

    public DialogFriendPicker(final Activity activity, final ArrayList<IconTitleItem> itemsList) {
        this.activity = activity;

        alertDialog = new AlertDialog.Builder( activity ).create();
        Window alertDialogWindow = alertDialog.getWindow();

        WindowManager.LayoutParams lp = alertDialogWindow.getAttributes();
        // A value of 0.7 darkens the screen behind the dialog; it takes effect only because
        // FLAG_DIM_BEHIND is set.
        lp.dimAmount = 0.7f;
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.getWindow().setAttributes(lp);

        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate( R.layout.dialog_list_picker, null);

        alertDialog.setView( v );

        listView = ( ListView ) v.findViewById( R.id.listView );

        // A copy of the caller's list, so appending categories below leaves itemsList unchanged.
        items = new ArrayList<>();
        items.clear();
        items.addAll( itemsList );

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // items is the list handed to the adapter, with friends first and categories after
                // them: with 2 friends and 3 categories, positions 0 and 1 are friends and 2 to 4
                // are categories.
                if ( items.get(position).getId() > 0 ) {
                    BaseApplication.getEventBus().post(new DialogFriendPickedEvent( items.get( position ).getId() ));
                    dismiss();

                } else {
                    BaseApplication.getEventBus().post(new DialogFriendPickedEvent( items.get(position).getTitle() ));
                    dismiss();
                }
            }
        } );

        v.findViewById( R.id.cancel ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts an event with a null friendName and a categoryId of 0.
                BaseApplication.getEventBus().post(new DialogFriendPickedEvent((String) null));
                dismiss();
            }
        } );

        setupFriendsList(items);
    }

    /**
     * Adapter for the list of friends and categories
     */
    private void setupFriendsList(ArrayList<IconTitleItem> items) {
        // Appends to the same list the click listener reads, so the categories follow the friends.
        items.addAll( Categories.iconTitleItems( activity ));

        PushCategoryAdapter listAdapter = new PushCategoryAdapter( activity, items );

        listView.setAdapter( listAdapter );
        listAdapter.notifyDataSetChanged();
    }

    public void show(){
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }
}
