/*
 * Binds contact rows from a cursor to checkbox list cells, with a letter header above each run of
 * names that share an initial. The header decision compares the current row's accent-stripped,
 * upper-cased initial with the previous row's by briefly moving the cursor back one row. Each
 * checkbox carries the row's lookup key, email and name as its tag, and is pre-checked when the
 * lookup key is in the set passed to setSelectedContacts. A cursor that becomes stale while
 * binding is reported to the listener instead of being thrown.
 */
package com.elnotec.tesla;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.Set;

public class ContactCursorAdapter extends CursorAdapter{

    public static String TAG = "ContactCursorAdapter";

    private Set<String> selectedContacts;

    /**
     * Positions inside the String[] set as each checkbox's tag in bindView, so the click listener
     * can read the lookup key, email address and name for email from it.
     */
    public static  final int CHECKBOX_DATA_TAG_LOOKUP_KEY_INDEX = 0;
    public static final int CHECKBOX_DATA_TAG_EMAIL_ADDRESS_INDEX = 1;
    public static final int CHECKBOX_DATA_TAG_NAME_FOR_EMAIL_INDEX = 2;


    /**
     * Weak references mean the adapter does not keep the listener or click handler reachable by
     * itself.
     */
    private WeakReference<ContactCursorAdapterListener> adapterListenerRef;
    private WeakReference<View.OnClickListener> onClickListenerRef;

    private boolean showAlphabetizers;

    public interface ContactCursorAdapterListener{
        public void onCursorError();
    }

    public ContactCursorAdapter(Context context, Cursor c, int flags, ContactCursorAdapterListener adapterListener, View.OnClickListener onClickListenerForCheckBox) {
        super(context, c, flags);
        adapterListenerRef = new WeakReference<>(adapterListener);
        onClickListenerRef = new WeakReference<>(onClickListenerForCheckBox);
        showAlphabetizers = true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_view_vell_contacts, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){
        try{

            // Column order used here: 0 email address, 1 display name, 2 name for email, 3 lookup
            // key.
            String displayName = cursor.getString(1);

            LinearLayout alphabetizer = (LinearLayout) view.findViewById(R.id.refer_contact_list_alphabetizer_frame);
            String lookupKey    = cursor.getString(3);
            String nameForEmail = cursor.getString(2);
            String emailAddress = cursor.getString(0);

            // Alphabetizers: show a header only where the first letter changes
            String currentChar  = getFirstCharForAlphabetizing(cursor);
            int currentPosition = cursor.getPosition();
            String previousChar = null;
            if (currentPosition > 0){
                // The cursor is moved back to its own row right after, because the getString(0)
                // call further down must read the row being bound, not the previous one.
                cursor.moveToPosition(currentPosition - 1);
                previousChar = getFirstCharForAlphabetizing(cursor);
                cursor.moveToPosition(currentPosition);
            }
            // Read as (not the first row and (no initial or same initial as before)) or headers
            // switched off. For names "Anna", "Adam", "Ben", row 0 shows "A", row 1 is hidden, row
            // 2 shows "B". Row 0 always gets a header while headers are on.
            if (currentPosition != 0 && (currentChar == null || currentChar.equals(previousChar)) || !showAlphabetizers){
                alphabetizer.setVisibility(View.GONE);
            } else {
                TextView t = (TextView) alphabetizer.findViewById(R.id.refer_contact_list_header_text_view);
                t.setText(getFirstCharForAlphabetizing(cursor));
                alphabetizer.setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.contact_list_cell_name_textview)).setText(displayName);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_list_cell_checkbox);

            // Matching is by lookup key; before setSelectedContacts is called the set is null and
            // every box is unchecked.
            checkBox.setChecked(selectedContacts != null && selectedContacts.contains(lookupKey));

            // Falls back to the display name so the tag's third entry is set whenever the display
            // name is.
            if (nameForEmail == null) {
                nameForEmail = displayName;
            }
            checkBox.setTag(new String[]{
                    lookupKey,
                    emailAddress,
                    nameForEmail
            });
            checkBox.setOnClickListener(onClickListenerRef.get());

            ((TextView) view.findViewById(R.id.contact_list_cell_info_textview)).setText(cursor.getString(0));
            ((TextView) view.findViewById(R.id.contact_list_id_textview)).setText(lookupKey);
            ((TextView) view.findViewById(R.id.contact_list_name_for_email_textview)).setText(nameForEmail);
        }
        catch (StaleDataException e){
            adapterListenerRef.get().onCursorError();
        }
    }

    /**
     * Returns null when the name cannot be read or is empty, because the exception is swallowed
     * before any value is assigned.
     */
    public static String getFirstCharForAlphabetizing(Cursor cursor){
        String string = null;

        try {
            string = cursor.getString(1).charAt(0) + "";
            string = Normalizer.normalize(string, Normalizer.Form.NFD);
            // NFD splits an accented letter into base letter plus combining mark, and this strips
            // the mark, so "é" becomes "e" and then "E", grouping it with plain E names.
            string = string.replaceAll("\\p{M}", "");
            string = string.toUpperCase();
        } catch (Exception e){

        }
        return string;
    }

    public void setSelectedContacts(Set<String> set){
        // The set is stored by reference; rows pick up later changes to it when they are rebound.
        selectedContacts = set;
    }

    public void setShowAlphabetizers(boolean b){
        showAlphabetizers = b;
        // Rebinds visible rows so headers appear or disappear at once.
        notifyDataSetChanged();
    }
}
