package com.elnotec.tesla;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnotec.views.TeslaEditText;
import com.elnotec.views.TeslaLinearLayout;
import com.elnotec.views.TeslaTextView;

/**
 * The parent dialog activity class. This can be in an activity by itself, or started using
 * startActivityForResult. The class supports both one button and two button dialogs, and can also
 * be initialized with a normal string, or a resource id.
 * 
 * To create and launch a dialog, use the static methods in {@link TeslaDialog}. The most typical
 * usage will look something like:
 *  
 *   TeslaDialog.showTwoButtonDialogForResult(mActivity, 
 *                                            R.string.dialog_title, 
 *                                            R.string.dialog_message, 
 *                                            R.string.dialog_negative, 
 *                                            R.string.dialog_positive, 
 *                                            RESULT_MAYBE, 
 *                                            RESULT_REQUEST_YES, 
 *                                            REQUEST_CODE);
 * 
 */
public class TeslaDialog extends Activity implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener {

    @SuppressWarnings("unused")
    private static final String TAG = "TeslaDialog";

    /**
     * Title resource id; -1, or absent, means no title id.
     */
    public static final String DIALOG_TITLE_EXTRA = "TeslaDialog.DialogTitleExtra";

    public static final String DIALOG_TITLE_STRING_EXTRA = "TeslaDialog.DialogTitleStringExtra";

    public static final String DIALOG_MESSAGE_EXTRA = "TeslaDialog.DialogMessageExtra";

    /**
     * Text resource id of the only button in a one-button dialog.
     */
    public static final String DIALOG_BUTTON_TEXT_EXTRA = "TeslaDialog.DialogButtonText";

    /**
     * Result code of the only button in a one-button dialog.
     */
    public static final String DIALOG_BUTTON_RESULT_EXTRA = "TeslaDialog.DialogButtonResult";

    public static final String DIALOG_IS_TWO_BUTTON_EXTRA = "TeslaDialog.DialogIsTwoButtons";

    public static final String DIALOG_LEFT_BUTTON_TEXT_EXTRA = "TeslaDialog.DialogLeftButtonText";

    public static final String DIALOG_RIGHT_BUTTON_TEXT_EXTRA = "TeslaDialog.DialogRightButtonText";

    public static final String DIALOG_LEFT_BUTTON_RESULT_EXTRA = 
            "TeslaDialog.DialogLeftButtonResult";

    public static final String DIALOG_RIGHT_BUTTON_RESULT_EXTRA = 
            "TeslaDialog.DialogRightButtonResult";

    public static final String DIALOG_SHOW_PASSWORD_PROMPT_EXTRA = 
            "TeslaDialog.ShowPasswordPrompt";

    public static final String DIALOG_PASSWORD_MESSAGE_TEXT_EXTRA = 
            "TeslaDialog.PasswordMessageText";

    public static final String DIALOG_PASSWORD_HINT_TEXT_EXTRA = "TeslaDialog.PasswordPromptText";

    /**
     * Font sizes in sp; -1, or absent, keeps the layout's size.
     */
    public static final String EXTRA_TITLE_FONT_SIZE = "TeslaDialog.DialogTitleFontSize";

    public static final String EXTRA_MESSAGE_FONT_SIZE = "TeslaDialog.DialogMessageFontSize";

    /**
     * Key of the password string in the result intent, set only when the right button closes a
     * password dialog.
     */
    public static final String EXTRA_RESULT_PASSWORD = "TeslaDialog.DialogResultExtraPassword";

    public static final String EXTRA_WITH_VERTICAL_LAYOUT = "TeslaDialog.VerticalLayout";

    private Button rightButton;
    private Button leftButton;
    private int leftButtonResult;
    private int rightButtonResult;
    private TextView titleTextView;
    private TextView messageTextView;
    private EditText passwordEditText;
    /**
     * Delay in milliseconds before the simulated tap that opens the keyboard.
     */
    private static final int KEYBOARD_OPEN_DELAY = 200;
    private Handler openKeyboardHandler;
    private Runnable openKeyboardRunnable;

    /**
     * Reads every setting from the launching intent: it chooses one of three layouts, fills in the
     * title, message, password prompt and buttons, and shows only the parts that were given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        openKeyboardHandler = new Handler();
        // The runnable taps the password field with a DOWN then an UP event, 200 ms after
        // onCreate, so the soft keyboard opens. It reads passwordEditText when it runs, so it must
        // only be posted once the prompt has been set up. openSoftKeyboard is called only from the
        // password branch below.
        openKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                // After a short delay, simulate a tap on the edit field to pop up the
                // keyboard.
                passwordEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                passwordEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            }
        };
        // The Handler is created first so openSoftKeyboard can post to it. onCreate runs on the
        // main thread, so the runnable also runs there.
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        int titleId = it.getIntExtra(DIALOG_TITLE_EXTRA, -1);
        int messageId = it.getIntExtra(DIALOG_MESSAGE_EXTRA, -1);
        String titleString = it.getStringExtra(DIALOG_TITLE_STRING_EXTRA);
        boolean isTwoButtonDialog = it.getBooleanExtra(DIALOG_IS_TWO_BUTTON_EXTRA, false);
        boolean twoButtonDialogVertical = it.getBooleanExtra(EXTRA_WITH_VERTICAL_LAYOUT, false);
        boolean showPasswordPrompt = it.getBooleanExtra(DIALOG_SHOW_PASSWORD_PROMPT_EXTRA, false);
        int titleFontSize = it.getIntExtra(EXTRA_TITLE_FONT_SIZE, -1);
        int messageFontSize = it.getIntExtra(EXTRA_MESSAGE_FONT_SIZE, -1);
        // A one-button dialog keeps its single button text under DIALOG_BUTTON_TEXT_EXTRA, but the
        // button is still the left button view. Its result is read the same way below.
        int leftButtonTextId = it.getIntExtra((isTwoButtonDialog) 
                ? DIALOG_LEFT_BUTTON_TEXT_EXTRA : DIALOG_BUTTON_TEXT_EXTRA, -1);
        int rightButtonTextId = it.getIntExtra(DIALOG_RIGHT_BUTTON_TEXT_EXTRA, -1);

        if (isTwoButtonDialog) {
            if (twoButtonDialogVertical) {
                setContentView(R.layout.dialog_twobutton_vertical);
            } else {
                setContentView(R.layout.dialog_twobutton);
            }
        } else {
            // A one-button dialog ignores EXTRA_WITH_VERTICAL_LAYOUT.
            setContentView(R.layout.dialog_onebutton);
        }
        /* Make the dialog fill the whole window. */
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        titleTextView = (TextView) findViewById(R.id.dialog_title);
        messageTextView = (TextView) findViewById(R.id.dialog_message);
        leftButton = (Button) findViewById(R.id.dialog_button_left);
        // rightButton is looked up only for two-button layouts and stays null otherwise. The
        // password prompt and a right-button text id therefore require DIALOG_IS_TWO_BUTTON_EXTRA
        // to be true. The password and two-button helpers always set it.
        if (isTwoButtonDialog) {
            rightButton = (Button) findViewById(R.id.dialog_button_right);
        }
        // A non-null title string wins over the resource id. With neither, the title view's
        // visibility is left unchanged.
        if (titleId != -1 || titleString != null) {
            if (titleString != null) {
                titleTextView.setText(titleString);
            } else if (titleId != -1) {
                titleTextView.setText(titleId);
            }
            // A font size of -1 keeps the layout's size. Any other value is applied in sp, for
            // example 24 means 24sp.
            if (titleFontSize != -1) {
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
            }
            titleTextView.setVisibility(View.VISIBLE);
        }
        // The message is taken only from a resource id; there is no string form as there is for
        // the title.
        if (messageId != -1) {
            messageTextView.setText(messageId);
            if (messageFontSize != -1) {
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageFontSize);
            }
            messageTextView.setVisibility(View.VISIBLE);
        }

        if (showPasswordPrompt) {
            int passwordMessageId = it.getIntExtra(DIALOG_PASSWORD_MESSAGE_TEXT_EXTRA, -1);
            int passwordPromptId = it.getIntExtra(DIALOG_PASSWORD_HINT_TEXT_EXTRA, -1);
            ViewGroup passwordLayout = (TeslaLinearLayout) findViewById(R.id.dialog_layout_password);
            TextView passwordMessage = (TeslaTextView) findViewById(R.id.dialog_password_message);
            passwordEditText = (TeslaEditText) findViewById(R.id.dialog_password_edittext);
            passwordEditText.addTextChangedListener(this);
            passwordEditText.setOnEditorActionListener(this);
            if (passwordMessageId != -1) {
                passwordMessage.setText(passwordMessageId);
                // The password description reuses the message font size; there is no separate
                // extra for it.
                if (messageFontSize != -1) {
                    passwordMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageFontSize);
                }
            }
            if (passwordPromptId != -1) {
                passwordEditText.setHint(passwordPromptId);
            }
            // The right button stays disabled until the field has text. afterTextChanged and
            // onEditorAction keep that rule, so an empty password can never be returned.
            rightButton.setEnabled(false);
            passwordLayout.setVisibility(View.VISIBLE);
            openSoftKeyboard();
        }

        // A missing result extra yields Integer.MIN_VALUE, and setResult passes it on unchanged.
        // Callers must always supply both results for two-button dialogs.
        leftButtonResult = it.getIntExtra((isTwoButtonDialog) 
                ? DIALOG_LEFT_BUTTON_RESULT_EXTRA : DIALOG_BUTTON_RESULT_EXTRA, Integer.MIN_VALUE);
        rightButtonResult = it.getIntExtra(DIALOG_RIGHT_BUTTON_RESULT_EXTRA, Integer.MIN_VALUE);

        // A button whose text id is -1 gets no text, no visibility change and no click listener.
        if (leftButtonTextId != -1) {
            leftButton.setText(leftButtonTextId);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);
        }

        if (rightButtonTextId != -1) {
            rightButton.setText(rightButtonTextId);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(this);
        }
    }

    /**
     * Posts the delayed tap once; it runs after the window has been laid out.
     */
    private void openSoftKeyboard() {
        openKeyboardHandler.postDelayed(openKeyboardRunnable, KEYBOARD_OPEN_DELAY);
    }

    /**
     * Handles both buttons and, via onEditorAction, the Done key. It sets the button's result and
     * closes the dialog.
     */
    @Override
    public void onClick(View theView) {
        // If the clicked view is neither button, the result stays -1. That equals
        // Activity.RESULT_OK, so the caller sees a positive answer.
        int theResult = -1;
        Intent result = new Intent();

        switch (theView.getId()) {

            case R.id.dialog_button_left:
                theResult = leftButtonResult;
                break;
            case R.id.dialog_button_right:
                theResult = rightButtonResult;
                // Only the right button returns the typed password, under EXTRA_RESULT_PASSWORD.
                // The left button returns an intent with no extras. passwordEditText is non-null
                // only when the prompt was shown.
                if (passwordEditText != null) {
                    result.putExtra(EXTRA_RESULT_PASSWORD, passwordEditText.getText().toString());
                }
                break;
            default:
                break;

        }

        // setResult must come before finish, or the caller would not receive this result.
        setResult(theResult, result);
        finish();
    }

    /**
     * Helper method to create and start a new one-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextString The title text (in case the resource id is not set)
     * @param messageTextId The message text resource id.
     * @param buttonTextId The button text resource id.
     */
    public static void showOneButtonDialog(Activity fromActivity, String titleTextString,
            int messageTextId, int buttonTextId) {
        // The title comes from the string, since the id is -1. The request code -1 means no result
        // is returned.
        showOneButtonDialogInternal(fromActivity, -1, titleTextString, messageTextId,
                buttonTextId, -1);
    }

    /**
     * Helper method to create and start a new one-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param buttonTextId The button text resource id.
     */
    public static void showOneButtonDialog(Activity fromActivity, int titleTextId, int buttonTextId) {
        // Message id -1 means the message view is left unchanged.
        showOneButtonDialogInternal(fromActivity, titleTextId, null, -1, buttonTextId, -1);
    }

    /**
     * Helper method to create and start a new one-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param messageTextId The message text resource id.
     * @param buttonTextId The button text resource id.
     */
    public static void showOneButtonDialog(Activity fromActivity, int titleTextId,
            int messageTextId, int buttonTextId) {
        showOneButtonDialogInternal(fromActivity, titleTextId, null, messageTextId, buttonTextId,
                -1);
    }

    /**
     * Helper method to create and start a new one-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param buttonTextId The button text resource id.
     * @param startActivityForResultCode If this is a request, include the request code here, 
     * otherwise set to -1.
     */
    public static void showOneButtonDialogForResult(Activity fromActivity, int titleTextId,
            int buttonTextId, int startActivityForResultCode) {
        showOneButtonDialogInternal(fromActivity, titleTextId, null, -1, buttonTextId,
                startActivityForResultCode);
    }

    /**
     * Helper method to create and start a new one-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param messageTextId The message text resource id.
     * @param buttonTextId The button text resource id.
     * @param startActivityForResultCode If this is a request, include the request code here, 
     * otherwise set to -1.
     */
    public static void showOneButtonDialogForResult(Activity fromActivity, int titleTextId,
            int messageTextId, int buttonTextId, int startActivityForResultCode) {
        showOneButtonDialogInternal(fromActivity, titleTextId, null, messageTextId, buttonTextId,
                startActivityForResultCode);
    }

    /**
     * Internal method to create and start a one-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title resource id. Will be overridden by titleTextString.
     * @param titleTextString The title text. May be null.
     * @param messageTextId The message resource id.
     * @param buttonTextValue The button resource id.
     * @param startActivityForResultCode The request code, or -1 to show this dialog normally.
     */
    private static void showOneButtonDialogInternal(Activity fromActivity, int titleTextId,
            String titleTextString, int messageTextId, int buttonTextValue,
            int startActivityForResultCode) {
        Intent it = new Intent(fromActivity, TeslaDialog.class);
        it.putExtra(DIALOG_TITLE_EXTRA, titleTextId);
        // A null string here reads back as null in onCreate, so the title falls back to
        // titleTextId.
        it.putExtra(DIALOG_TITLE_STRING_EXTRA, titleTextString); // may be null.
        it.putExtra(DIALOG_MESSAGE_EXTRA, messageTextId);
        it.putExtra(DIALOG_IS_TWO_BUTTON_EXTRA, false);
        it.putExtra(DIALOG_BUTTON_TEXT_EXTRA, buttonTextValue);
        // A one-button dialog always reports RESULT_OK, whichever way it is dismissed by its
        // button.
        it.putExtra(DIALOG_BUTTON_RESULT_EXTRA, Activity.RESULT_OK);
        // A request code of 0 or more starts the dialog for a result. A negative code, such as the
        // -1 the plain helpers pass, starts it without one.
        if (startActivityForResultCode >= 0) {
            fromActivity.startActivityForResult(it, startActivityForResultCode);
        } else {
            fromActivity.startActivity(it);
        }
    }

    /**
     * Helper method to create and start two-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param leftButtonTextId The left button text resource id.
     * @param rightButtonTextId The right button text resource id.
     * @param leftButtonResult The result value to send to the parent if the left button is clicked. 
     * (Typically Activity.RESULT_CANCELED).
     * @param rightButtonResult  The result value to send to the parent if the right button is 
     * clicked. 
     * (Typically Activity.RESULT_OK).
     * @param startActivityForResultCode The request code.
     */
    public static void showTwoButtonDialogForResult(Activity fromActivity, int titleTextId,
            int leftButtonTextId, int rightButtonTextId, int leftButtonResult,
            int rightButtonResult, int startActivityForResultCode) {
        showTwoButtonDialogForResult(fromActivity, titleTextId, leftButtonTextId,
                rightButtonTextId, leftButtonResult, rightButtonResult, startActivityForResultCode,
                false);
    }

    /**
     * Helper method to create and start two-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param leftButtonTextId The left button text resource id.
     * @param rightButtonTextId The right button text resource id.
     * @param leftButtonResult The result value to send to the parent if the left button is clicked. 
     * (Typically Activity.RESULT_CANCELED).
     * @param rightButtonResult  The result value to send to the parent if the right button is 
     * clicked. 
     * (Typically Activity.RESULT_OK).
     * @param startActivityForResultCode The request code.
     */
    public static void showTwoButtonDialogForResult(Activity fromActivity, int titleTextId,
            int leftButtonTextId, int rightButtonTextId, int leftButtonResult,
            int rightButtonResult, int startActivityForResultCode, boolean withVerticalLayout) {
        // Message id -1 means this dialog shows no message.
        showTwoButtonDialogForResult(fromActivity, titleTextId, -1, leftButtonTextId,
                rightButtonTextId, leftButtonResult, rightButtonResult, startActivityForResultCode,
                withVerticalLayout);
    }

    /**
     * Helper method to create and start two-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param messageTextId The message text resource id.
     * @param leftButtonTextId The left button text resource id.
     * @param rightButtonTextId The right button text resource id.
     * @param leftButtonResult The result value to send to the parent if the left button is clicked. 
     * (Typically Activity.RESULT_CANCELED).
     * @param rightButtonResult  The result value to send to the parent if the right button is 
     * clicked. 
     * (Typically Activity.RESULT_OK).
     * @param startActivityForResultCode The request code.
     */
    public static void showTwoButtonDialogForResult(Activity fromActivity, int titleTextId,
            int messageTextId, int leftButtonTextId, int rightButtonTextId, int leftButtonResult,
            int rightButtonResult, int startActivityForResultCode) {
        showTwoButtonDialogForResult(fromActivity, titleTextId, messageTextId, leftButtonTextId,
                rightButtonTextId, leftButtonResult, rightButtonResult, startActivityForResultCode,
                false);
    }

    /**
     * Helper method to create and start two-button dialog.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param messageTextId The message text resource id.
     * @param leftButtonTextId The left button text resource id.
     * @param rightButtonTextId The right button text resource id.
     * @param leftButtonResult The result value to send to the parent if the left button is clicked. 
     * (Typically Activity.RESULT_CANCELED).
     * @param rightButtonResult  The result value to send to the parent if the right button is 
     * clicked. 
     * (Typically Activity.RESULT_OK).
     * @param startActivityForResultCode The request code.
     */
    public static void showTwoButtonDialogForResult(Activity fromActivity, int titleTextId,
            int messageTextId, int leftButtonTextId, int rightButtonTextId, int leftButtonResult,
            int rightButtonResult, int startActivityForResultCode, boolean withVerticalLayout) {
        Intent it = new Intent(fromActivity, TeslaDialog.class);
        putExtrasForTwoButtonDialog(it, titleTextId, messageTextId, leftButtonTextId,
                rightButtonTextId, leftButtonResult, rightButtonResult, withVerticalLayout);

        // Two-button dialogs are always started for a result. Only a request code of 0 or more
        // delivers it to onActivityResult.
        fromActivity.startActivityForResult(it, startActivityForResultCode);
    }

    /**
     * Helper method to create and start two-button dialog with one password-editable edit field.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param messageTextId The top message text resource id.
     * @param passwordMessageTextId The edit field's description message resource id.
     * @param passwordHintTextId The edit field's hint message resource id.
     * @param leftButtonTextId The left button text resource id.
     * @param rightButtonTextId The right button text resource id.
     * @param leftButtonResult The result value to send to the parent if the left button is clicked. 
     * (Typically Activity.RESULT_CANCELED).
     * @param rightButtonResult  The result value to send to the parent if the right button is 
     * clicked. 
     * (Typically Activity.RESULT_OK).
     * @param startActivityForResultCode The request code.
     */
    public static void showTwoButtonPasswordDialogForResult(Activity fromActivity, int titleTextId,
            int messageTextId, int passwordMessageTextId, int passwordHintTextId, int leftButtonTextId,
            int rightButtonTextId, int leftButtonResult, int rightButtonResult, int titleFontSize,
            int messageFontSize, int startActivityForResultCode) {
        showTwoButtonPasswordDialogForResult(fromActivity, titleTextId, messageTextId, passwordMessageTextId,
                passwordHintTextId, leftButtonTextId, rightButtonTextId, leftButtonResult, rightButtonResult,
                titleFontSize, messageFontSize, startActivityForResultCode, false);
    }

    /**
     * Helper method to create and start two-button dialog with one password-editable edit field.
     * @param fromActivity The starting activity of this dialog.
     * @param titleTextId The title text resource id.
     * @param messageTextId The top message text resource id.
     * @param passwordMessageTextId The edit field's description message resource id.
     * @param passwordHintTextId The edit field's hint message resource id.
     * @param leftButtonTextId The left button text resource id.
     * @param rightButtonTextId The right button text resource id.
     * @param leftButtonResult The result value to send to the parent if the left button is clicked. 
     * (Typically Activity.RESULT_CANCELED).
     * @param rightButtonResult  The result value to send to the parent if the right button is 
     * clicked. 
     * (Typically Activity.RESULT_OK).
     * @param startActivityForResultCode The request code.
     */
    public static void showTwoButtonPasswordDialogForResult(Activity fromActivity, int titleTextId,
            int messageTextId, int passwordMessageTextId, int passwordHintTextId, int leftButtonTextId,
            int rightButtonTextId, int leftButtonResult, int rightButtonResult, int titleFontSize,
            int messageFontSize, int startActivityForResultCode, boolean withVerticalLayout) {
        Intent it = new Intent(fromActivity, TeslaDialog.class);
        putExtrasForPasswordDialog(it, titleTextId, messageTextId, passwordMessageTextId,
                passwordHintTextId, leftButtonTextId, rightButtonTextId, leftButtonResult,
                rightButtonResult, titleFontSize, messageFontSize, withVerticalLayout);
        fromActivity.startActivityForResult(it, startActivityForResultCode);
    }

    /**
     * Writes the extras for a two-button dialog with a password field. These are read back in
     * onCreate.
     */
    private static void putExtrasForPasswordDialog(Intent it, int titleTextId, int messageTextId,
            int passwordMessageTextId, int passwordHintTextId, int leftButtonTextId,
            int rightButtonTextId, int leftButtonResult, int rightButtonResult, int titleFontSize,
            int messageFontSize, boolean withVerticalLayout) {
        // A password dialog is a two-button dialog plus prompt extras. The two-button flag written
        // here is what guarantees rightButton exists when onCreate disables it.
        putExtrasForTwoButtonDialog(it, titleTextId, messageTextId, leftButtonTextId,
                rightButtonTextId, leftButtonResult, rightButtonResult, withVerticalLayout);

        it.putExtra(DIALOG_SHOW_PASSWORD_PROMPT_EXTRA, true);
        it.putExtra(DIALOG_PASSWORD_MESSAGE_TEXT_EXTRA, passwordMessageTextId);
        it.putExtra(DIALOG_PASSWORD_HINT_TEXT_EXTRA, passwordHintTextId);
        // Pass -1 for either font size to keep the layout's default size.
        it.putExtra(EXTRA_TITLE_FONT_SIZE, titleFontSize);
        it.putExtra(EXTRA_MESSAGE_FONT_SIZE, messageFontSize);
    }

    /**
     * Writes the extras shared by all two-button dialogs. DIALOG_BUTTON_TEXT_EXTRA and
     * DIALOG_BUTTON_RESULT_EXTRA are not set, because onCreate reads the left-button keys instead.
     */
    private static void putExtrasForTwoButtonDialog(Intent intent, int titleTextId,
            int messageTextId, int leftButtonTextId, int rightButtonTextId, int leftButtonResult,
            int rightButtonResult, boolean withVerticalLayout) {
        intent.putExtra(DIALOG_TITLE_EXTRA, titleTextId);
        intent.putExtra(DIALOG_MESSAGE_EXTRA, messageTextId);
        intent.putExtra(DIALOG_IS_TWO_BUTTON_EXTRA, true);
        intent.putExtra(DIALOG_LEFT_BUTTON_TEXT_EXTRA, leftButtonTextId);
        intent.putExtra(DIALOG_RIGHT_BUTTON_TEXT_EXTRA, rightButtonTextId);
        intent.putExtra(DIALOG_LEFT_BUTTON_RESULT_EXTRA, leftButtonResult);
        intent.putExtra(DIALOG_RIGHT_BUTTON_RESULT_EXTRA, rightButtonResult);
        intent.putExtra(EXTRA_WITH_VERTICAL_LAYOUT, withVerticalLayout);
    }

    @Override
    public void afterTextChanged(Editable passwordString) {
        // This listener is only attached when the password prompt is shown, so rightButton exists
        // here. An empty field disables the button again.
        rightButton.setEnabled(passwordEditText.getText().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence passwordString, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence passwordString, int start, int before, int count) {
    }

    @Override
    public boolean onEditorAction(TextView editTextView, int actionId, KeyEvent event) {
        // Pressing Done on the keyboard with a non-empty field acts like a click on the right
        // button, so the dialog finishes with rightButtonResult and the password. Returning true
        // consumes the action. Returning false lets the editor handle other actions, or Done on an
        // empty field, as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE
                && passwordEditText.getText().length() > 0) {
            onClick(rightButton);
            return true;
        }
        return false;
    }
}
