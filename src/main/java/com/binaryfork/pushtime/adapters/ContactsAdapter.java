/*
 * Binds contact rows from a cursor into list items that show a name, an email and a circular
 * photo. It also tracks which emails the user has toggled as selected and paints those rows in a
 * highlight colour. The cursor starts null and is supplied later through CursorAdapter. newView
 * builds a row and caches its child views in a ViewHolder tag, which bindView reads back on every
 * bind.
 */
package com.binaryfork.pushtime.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.view.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ContactsAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    private final int selectedColor;

    private final CircleTransform circleTransform;

    /**
     * Selection is keyed by the email string, so two rows with the same email are highlighted
     * together.
     */
    public ArrayList<String> selectedEmails = new ArrayList<>();

    public ContactsAdapter(Context context) {
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        circleTransform = new CircleTransform();
        selectedColor = context.getResources().getColor(R.color.selected_red);
    }

    /**
     * Toggles membership by adding an absent email or removing a present one, then refreshes so
     * bindView repaints every row background.
     */
    public void updateSelected(String email) {
        if (!selectedEmails.contains(email)) {
            selectedEmails.add(email);
        } else {
            selectedEmails.remove(email);
        }
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, final ViewGroup parent) {
        View itemLayout = inflater.inflate(R.layout.contacts_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.itemLayout = itemLayout;
        holder.name = (TextView) itemLayout.findViewById(R.id.name);

        holder.email = (TextView) itemLayout.findViewById(R.id.email);

        holder.icon = (ImageView) itemLayout.findViewById(R.id.photo);

        itemLayout.setTag(holder);

        return itemLayout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Column indexes follow the cursor's projection order: 0 is the contact id, 1 the lookup
        // key, 2 the display name and 3 the email.
        String email = cursor.getString(3);

        holder.name.setText(cursor.getString(2));

        holder.email.setText(email);

        boolean isSelected = selectedEmails.size() > 0 && selectedEmails.contains(email);
        // Colour 0 is fully transparent, which clears a highlight left behind on a recycled row.
        holder.itemLayout.setBackgroundColor(isSelected ? selectedColor : 0);

        // The id and lookup key build a lookup URI that Picasso loads as the photo, showing the
        // profile placeholder until it arrives.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));

        Picasso.with(context)
                .load(contactUri)
                .placeholder(R.drawable.ic_profile)
                .transform(circleTransform)
                .into(holder.icon);
    }

    @Override
    public int getCount() {
        // Reports zero rows while no cursor has been swapped in.
        return getCursor() == null ? 0 : super.getCount();
    }

    private static class ViewHolder {
        View itemLayout;

        TextView name;

        TextView email;

        ImageView icon;
    }
}
