/*
 * Shows the device's email contacts in a searchable list, lets the user tick up to 50 of them, and
 * sends a referral email to them through a chooser. A CursorLoader feeds the list: each
 * search-field change restarts it with a filter URI, and onLoadFinished creates or refreshes the
 * ContactCursorAdapter. Ticks are kept in selectedContacts, keyed by contact id, and copied to the
 * adapter after every toggle. Two Timers delay the spinners by 500 ms, so a load that finishes
 * sooner cancels them and no spinner is ever shown. Returning from the mail app marks the referral
 * as sent.
 */
package com.elnotec.tesla.fragments;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnotec.data.ReferralData;
import com.elnotec.tesla.ContactCursorAdapter;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.views.SpinnerView;
import com.elnotec.views.TeslaButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ReferContactListFragment extends TeslaFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, ContactCursorAdapter.ContactCursorAdapterListener {

    public static final String TAG = "ReferContactList";
    public static final String REFER_INTENT_URI_FORMAT = "mailto:?subject=%s&body=%s";

    private static final int SHOW_CELL_SPINNER_DELAY = 500;
    private static final int SHOW_SPINNER_DELAY = 500;

    /**
     * Cursor column indexes; each one matches the position of its column in PROJECTION, so both
     * must change together.
     */
    public static final int COLUMN_INDEX_ADDRESS = 0;
    public static final int COLUMN_INDEX_NAME = 1;
    public static final int COLUMN_INDEX_NAME_FOR_EMAIL = 2;
    public static final int COLUMN_INDEX_ID = 3;
    public static final int COLUMN_INDEX_LOOKUP_KEY = 4;

    public static final int EMAIL_RETURN_CODE = 40;

    private static final String[] PROJECTION = {
            "data1", "display_name",
            "data4", "_id",
            "lookup" };
    /**
     * Drops rows whose first projected column is empty and keeps only rows with the given
     * name-source value.
     */
    private static final String SELECTION = "data1 != \"\" AND display_name_source = 40";
    /**
     * Sorts case-insensitively so upper- and lower-case names sort together.
     */
    private static final String ORDER_BY = "display_name COLLATE NOCASE ASC";

    /**
     * Loader id used by initLoader, restartLoader, destroyLoader and the switch in onCreateLoader;
     * all four must agree.
     */
    private static final int EMAIL_LOADER_URI_ID = 20;

    private EditText searchField;
    private ImageButton clearButton;
    /**
     * Stays null until the user types; getEmailLoader treats null like an empty string and loads
     * the full list.
     */
    private String searchString;
    private TeslaActivity teslaActivity;
    private ContactCursorAdapter contactCursorAdapter;
    private ListView contactsListView;
    /**
     * Maps a contact id to {address, nameForEmail}; the map's key set is what the adapter uses to
     * draw the ticks.
     */
    private Map<String, String[]> selectedContacts = new HashMap<String, String[]>();
    private FrameLayout writeMessageButtonLayout;
    private FrameLayout cellSpinnerFrame;
    private TeslaButton cellSpinnerButton;
    private SpinnerView blackoutSpinnerView;

    /**
     * A cancelled Timer rejects new tasks, so cancelTimers(true) replaces both timers with fresh
     * instances.
     */
    private Timer showSpinnerTimer = new Timer();
    private Timer showCellSpinnerTimer = new Timer();

    private ReferralData referralData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        teslaActivity = getTeslaActivity();
        referralData  = getReferralData();

        signalHasData();
        // Cleared here so the first onLoadFinished builds the adapter; onCreateView only attaches
        // an adapter that already exists.
        contactCursorAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate (R.layout.fragment_refer_contact_list, container, false);

        // Grab refer button
        view.findViewById(R.id.refer_write_message_button).setOnClickListener(this);
        writeMessageButtonLayout = (FrameLayout) view.findViewById(R.id.refer_bottom_button_frame_layout);
        // Fires once the button frame has been measured; onGlobalLayout uses that height to pad
        // the list.
        writeMessageButtonLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Initialize small cell spinner
        cellSpinnerFrame  = (FrameLayout) view.findViewById(R.id.refer_contact_list_cell_spinner_frame);
        cellSpinnerButton = (TeslaButton) view.findViewById(R.id.refer_contact_list_cell_spinner);

        // Initialize big black out spinner
        blackoutSpinnerView = (SpinnerView) view.findViewById(R.id.contact_list_blackout_spinner);

        // Initialize contacts list view
        contactsListView = (ListView) view.findViewById(R.id.refer_contact_listview);
        contactsListView.setOnItemClickListener(this);
        // An adapter can already exist when the view is rebuilt after a load, so it is reattached
        // here rather than waiting for the next load.
        if (contactCursorAdapter != null) {
            contactsListView.setAdapter(contactCursorAdapter);
        }

        // Grab widgets related to searching
        clearButton = (ImageButton) view.findViewById(R.id.refer_contact_list_clear_button);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        searchField = (EditText) view.findViewById(R.id.refer_contact_list_search_edit_text);
        searchField.addTextChangedListener(this);
        searchField.setOnClickListener(this);
        searchField.setOnEditorActionListener(this);

        // Hides the list and both spinners, then schedules the blackout spinner; if the first load
        // ends within 500 ms, showListView cancels it and no spinner appears.
        showBlackout();
        showSpinner(true);
        teslaActivity.getLoaderManager().initLoader(EMAIL_LOADER_URI_ID, null, this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitleText(R.string.contact_list_title);
        // The back button is requested with true only on a first creation, not when the fragment
        // is restored from saved state.
        teslaActivity.showBackButton(savedInstanceState == null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timers are cancelled without being replaced, so the spinners cannot be scheduled
        // again after this point.
        cancelTimers(false);
        dismissKeyboard();
        teslaActivity.getLoaderManager().destroyLoader(EMAIL_LOADER_URI_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for this request counts as a sent referral, whatever the result code, since
        // the mail app's result is not checked.
        if (requestCode == EMAIL_RETURN_CODE) {
            userSentReferral();
            teslaActivity.setTabReferInitial();
        }
    }

    private String[] arrayForSelectedContacts() {
        String[] contactArray = new String[selectedContacts.size()];
        int index = 0;
        for (String key : selectedContacts.keySet()) {
            String[] personArray = selectedContacts.get(key);
            String emailString = personArray[0];
            if (personArray[1] != null && !personArray[1].isEmpty()) {
                emailString += " (" + personArray[1] + ")";
            }
            contactArray[index++] = emailString;
        }
        return contactArray;
    }

    @Override
    public void onClick(View view) {
        updateLastInteractionDate();
        switch (view.getId()) {
            case R.id.refer_contact_list_clear_button: {
                // Clearing the text fires onTextChanged, which hides this button and reloads the
                // full list.
                searchField.setText("");
                searchString = "";
                break;
            }
            case R.id.refer_write_message_button: {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                SharedPreferences preferences = teslaActivity.getSharedPreferences(
                        "login.prefs",
                        Context.MODE_PRIVATE);
                // Falls back to an empty string when no user address has been stored.
                String userEmail = preferences.getString("LoginActivity.lastLoggedInUserPref", "");

                int numSelectedContacts = selectedContacts.size();
                // With one contact the address goes in To. With several, To holds the user's own
                // address and the contacts go in BCC. With none, no address extra is added.
                if (numSelectedContacts == 1) {
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayForSelectedContacts());
                } else if (numSelectedContacts > 1) {
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {userEmail});
                    sendIntent.putExtra(Intent.EXTRA_BCC, arrayForSelectedContacts());
                }

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, referralData.emailSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, referralData.emailMessage);
                // The mailto: data with ACTION_VIEW restricts the chooser to apps that handle mail
                // links.
                sendIntent.setData(Uri.parse("mailto:"));
                try {
                    startActivityForResult(Intent.createChooser(sendIntent, "Send Referral..."),
                            EMAIL_RETURN_CODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(teslaActivity,
                            teslaActivity.getString(R.string.refer_no_email_clients_installed),
                            Toast.LENGTH_SHORT).show();
                }
                dismissKeyboard();
                break;
            }
            case R.id.contact_list_cell_checkbox: {
                // The checkbox tag is expected to be a String array of {id, address,
                // nameForEmail}, in the same order that onItemClick reads from the row.
                String[] itemDataArray = (String[]) view.getTag();
                String id = itemDataArray[0];
                String cell = itemDataArray[1];
                String nameForEmail = itemDataArray[2];

                addSelectedContact(id, cell, nameForEmail, (CheckBox) view);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selecting the whole query means the next keystroke replaces it, so a new search is easy
        // after picking a contact.
        searchField.selectAll();
        updateLastInteractionDate();
        String contactKey = ((TextView) view.findViewById(R.id.contact_list_id_textview)).getText().toString();
        String cellNumber = ((TextView) view.findViewById(R.id.contact_list_cell_info_textview))
                .getText().toString();
        String nameForEmail = ((TextView) view.findViewById(R.id.contact_list_name_for_email_textview))
                .getText().toString();
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_list_cell_checkbox);

        addSelectedContact(contactKey, cellNumber, nameForEmail, checkBox);
    }

    /**
     * Toggles a contact: if it is selected, it is removed and its box unticked; otherwise it is
     * added while fewer than 50 are selected. With 50 already selected, a 51st tap leaves the map
     * unchanged, unticks the box and shows the limit dialog. Each path ends by passing the key set
     * to the adapter.
     */
    private void addSelectedContact(String id, String cell, String nameForEmail, CheckBox checkBox) {
        if (selectedContacts.containsKey(id)) {
            selectedContacts.remove(id);
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            }
        } else if (selectedContacts.size() < 50) {
            selectedContacts.put(id, new String[]{cell, nameForEmail});
            if (!checkBox.isChecked()) {
                checkBox.setChecked(true);
            }
        } else {
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            }
            TeslaDialog.showOneButtonDialog(
                    teslaActivity,
                    R.string.dialog_contact_limit_reached,
                    R.string.dialog_ok);
        }
        // This assumes the adapter exists, which holds once the first load has finished and the
        // list has rows to tap.
        contactCursorAdapter.setSelectedContacts(selectedContacts.keySet());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field itself rather than s, so searchString always holds the full current
        // text.
        searchString = searchField.getText().toString();
        clearButton.setVisibility(searchString.isEmpty() ? View.GONE : View.VISIBLE);

        // The list stays disabled until a load finishes or the delayed cell spinner appears; both
        // paths enable it again.
        contactsListView.setEnabled(false);
        showCellSpinner(true);
        // Restarting the loader makes onCreateLoader build a new loader from the updated
        // searchString.
        getLoaderManager().restartLoader(EMAIL_LOADER_URI_ID, null, this);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        dismissKeyboard();
        searchField.clearFocus();
        // Returning true consumes the action, so pressing the editor's action key only closes the
        // keyboard.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        // Bottom padding equal to the button frame's height keeps the last rows from sitting under
        // the button.
        contactsListView.setPadding(0, 0, 0, writeMessageButtonLayout.getMeasuredHeight());
        // The listener is removed after its first run so the padding is set once; the removal
        // method changed name in Jelly Bean, hence the two branches.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            writeMessageButtonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            writeMessageButtonLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) teslaActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            case EMAIL_LOADER_URI_ID:
                loader = getEmailLoader();
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * A null or empty query loads every email row; otherwise the query is URI-encoded and appended
     * to the filter URI, e.g. "ann b" becomes "ann%20b". The same PROJECTION, SELECTION and
     * ORDER_BY apply to both URIs.
     */
    public static Loader<Cursor> getEmailLoader(String searchString, Context context) {
        Uri emailUri = Email.CONTENT_URI;
        if (searchString != null && !searchString.isEmpty()) {
            emailUri = Uri.withAppendedPath(
                    Email.CONTENT_FILTER_URI,
                    Uri.encode(searchString));
        }
        return new CursorLoader(
                context,
                emailUri,
                PROJECTION,
                SELECTION,
                null,
                ORDER_BY );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Moves the cursor to its first row before the adapter receives it.
        cursor.moveToFirst();
        showListView();
        // The first load creates the adapter. Later loads swap in the new cursor, show alphabet
        // headers only when there is no search text, and jump back to the top of the list.
        if (contactCursorAdapter == null) {
            contactCursorAdapter = new ContactCursorAdapter(teslaActivity, cursor, 0, this, this);
            contactsListView.setAdapter(contactCursorAdapter);
        } else {
            contactCursorAdapter.swapCursor(cursor);
            contactCursorAdapter.setShowAlphabetizers(searchString == null || searchString.isEmpty());
            contactsListView.smoothScrollBy(0, 0);
            contactsListView.setSelectionAfterHeaderView();
        }
    }

    private Loader<Cursor> getEmailLoader() {
        return getEmailLoader(searchString, teslaActivity);
    }

    /**
     * Show blackout spinner if withDelay is false. Otherwise schedule blackout timer.
     */
    private void showSpinner(boolean withDelay) {
        // With a delay, the blackout appears only if nothing cancels the timer within
        // SHOW_SPINNER_DELAY ms.
        if (withDelay) {
            scheduleShowSpinnerTimer();
        } else {
            setContactsListViewVisible(false);
            // Cancelling here also stops a pending cell-spinner task from replacing the blackout.
            cancelTimers(true);
            setCellSpinnerVisible(false);
            setBlackoutSpinnerVisible(true);
        }
    }

    private void showListView() {
        // Cancels any pending spinner task first, so a timer that fires later cannot hide the new
        // results.
        cancelTimers(true);
        setBlackoutSpinnerVisible(false);
        setCellSpinnerVisible(false);
        setContactsListViewVisible(true);
    }

    private void showCellSpinner(boolean withDelay) {
        if (withDelay) {
            scheduleShowCellSpinnerTimer();
        } else {
            // Enables the list again before hiding it, so it is not left disabled for the next
            // time it is shown.
            if (!contactsListView.isEnabled()) {
                contactsListView.setEnabled(true);
            }
            setContactsListViewVisible(false);
            setBlackoutSpinnerVisible(false);
            cancelTimers(true);
            setCellSpinnerVisible(true);
        }
    }

    /**
     * Hides everything without starting any spinner, which leaves a blank area until the delayed
     * spinner or the list appears.
     */
    private void showBlackout() {
        setContactsListViewVisible(false);
        cancelTimers(true);
        setBlackoutSpinnerVisible(false);
        setCellSpinnerVisible(false);
    }

    private void setCellSpinnerVisible(boolean visible) {
        if (visible) {
            // The visibility check keeps repeated calls from restarting the spin animation;
            // stopping happens only when the frame is actually shown.
            if (cellSpinnerFrame.getVisibility() != View.VISIBLE) {
                cellSpinnerButton.startSpinning();
                cellSpinnerFrame.setVisibility(View.VISIBLE);
            }
        } else {
            if (cellSpinnerFrame.getVisibility() != View.GONE) {
                cellSpinnerFrame.setVisibility(View.GONE);
                cellSpinnerButton.stopSpinning();
            }
        }
    }

    private void setBlackoutSpinnerVisible(boolean visible) {
        if (visible) {
            // Same guard as the cell spinner: start and stop are called only on a real change of
            // visibility.
            if (blackoutSpinnerView.getVisibility() != View.VISIBLE) {
                blackoutSpinnerView.start();
                blackoutSpinnerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (blackoutSpinnerView.getVisibility() != View.GONE) {
                blackoutSpinnerView.stop();
                blackoutSpinnerView.setVisibility(View.GONE);
            }
        }
    }

    private void setContactsListViewVisible(boolean visible) {
        if (visible) {
            if (!contactsListView.isEnabled()) {
                contactsListView.setEnabled(true);
            }
            if (contactsListView.getVisibility() != View.VISIBLE) {
                contactsListView.setVisibility(View.VISIBLE);
            }
        } else {
            if (contactsListView.getVisibility() != View.GONE) {
                contactsListView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCursorError() {
        // Disabling the list blocks taps after a cursor error; it is enabled again once a new load
        // completes.
        contactsListView.scrollBy(0, 0);
        contactsListView.setEnabled(false);
    }

    /**
     * Pass true whenever a spinner may be scheduled later, because the cancelled Timer instances
     * cannot take new tasks.
     */
    private void cancelTimers(boolean andReinitialize) {
        cancelShowCellSpinnerTimer(andReinitialize);
        cancelShowSpinnerTimer(andReinitialize);
    }

    private void cancelShowSpinnerTimer(boolean andReinitialize) {
        if (showSpinnerTimer != null) {
            showSpinnerTimer.cancel();
            showSpinnerTimer.purge();
        }
        if (andReinitialize) {
            showSpinnerTimer = new Timer();
        }
    }

    private void cancelShowCellSpinnerTimer(boolean andReinitialize) {
        if (showCellSpinnerTimer != null) {
            showCellSpinnerTimer.cancel();
            showCellSpinnerTimer.purge();
        }
        if (andReinitialize) {
            showCellSpinnerTimer = new Timer();
        }
    }

    /**
     * TimerTask runs on the Timer's background thread, so the view change is posted to the UI
     * thread.
     */
    private void scheduleShowSpinnerTimer() {
        if (showSpinnerTimer == null) {
            showSpinnerTimer = new Timer();
        }
        showSpinnerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                teslaActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showSpinner(false);
                    }
                });
            }
        }, SHOW_SPINNER_DELAY);
    }

    /**
     * Same pattern as scheduleShowSpinnerTimer, but it shows the small in-list spinner after
     * SHOW_CELL_SPINNER_DELAY ms.
     */
    private void scheduleShowCellSpinnerTimer() {
        if (showCellSpinnerTimer == null) {
            showCellSpinnerTimer = new Timer();
        }
        showCellSpinnerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                teslaActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showCellSpinner(false);
                    }
                });
            }
        }, SHOW_CELL_SPINNER_DELAY);
    }
}
