package org.bradarex.apprtc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * setSendListener must be called before the dialog is shown; every send and dismiss path calls the
 * listener directly.
 */
public class TextMsgDialog extends Dialog {
  private RelativeLayout dismissLayout;
  private InputMethodManager inputMethodManager;
  private int lastKeyboardHeight = 0;
  private Context context;
  private TextView sendButton;
  private EditText messageInput;
  private View sendIconButton;
  private OnTextSendListener sendListener;

  // List of words that should not be allowed in the message
  private static final List<String> blockedWords = Arrays.asList(
          "sex", "lund", "chut", "fuck", "dick", "pussy", "bitch",
          "ass", "cock", "piss", "vagina", "blowjob", "prostitute",
          "porn", "gand", "land", "boob", "breast", "tits"
  );

  // Suppresses the text selection and insertion action menus
  public static ActionMode.Callback menuClearCallback = new ActionMode.Callback() {
    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
    // onCreateActionMode returns true so the mode starts, and this empties its menu, leaving no
    // cut, copy or paste items.
    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      if (menu != null) {
        menu.clear();
      }
      return false;
    }
    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
    @Override public void onDestroyActionMode(ActionMode mode) { }
  };

  TextMsgDialog(Context context, int theme) {
    super(context, theme);

    this.context = context;

    // Set content view
    setContentView(R.layout.d);

    // Initialize input method
    inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

    // Initialize text input
    sendButton = findViewById(R.id.F);
    sendButton.setOnClickListener((v) -> onSendClick(v));
    messageInput = findViewById(R.id.L);
    messageInput.setOnEditorActionListener((v, id, e) -> onEditorAction(v, id, e));
    messageInput.setCustomSelectionActionModeCallback(menuClearCallback);
    // setCustomInsertionActionModeCallback exists only from API 23 (M).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      messageInput.setCustomInsertionActionModeCallback(menuClearCallback);
    }
    sendIconButton = findViewById(R.id.E);
    sendIconButton.setOnClickListener((v) -> onSendIconClick(v));
    dismissLayout = findViewById(R.id.f0);
    dismissLayout.setOnClickListener((v) -> onOutsideClick(v));

    LinearLayout layout = findViewById(R.id.e0);
    // Keyboard visibility is detected from layout changes of this view.
    layout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      onKeyboardLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    });
    layout.setOnClickListener((v) -> onDismissClick(v));
  }

  /**
   * Returns null when the text is acceptable, otherwise a message for the toast. Blocked words
   * match as case-insensitive substrings, so "class" is rejected for containing "ass".
   */
  public static String isValidText(String text) {
    if (text.isEmpty()){
      return "input can not be empty!";
    }
    String lowerText = text.toLowerCase();
    for (String word : blockedWords) {
      if (lowerText.contains(word)) {
        return "text message is not as per our policy";
      }
    }
    // Any single digit rejects the text, e.g. "see you at 5".
    if (!lowerText.matches(".*\\d+.*")) {
      return null;
    } else {
      return "sharing of personal data is restricted";
    }

  }

  /**
   * True when, after spaces are removed, three digits appear in a row, or two digits appear
   * anywhere: "a1b2" and "1 2 3" give true, "a1b" gives false.
   */
  public static boolean validatePhoneNumber(String input) {
    // Check if the input consists only of alphabetic characters
    if (Pattern.matches("[a-zA-Z]+", input)) {
      return false; // Input made only of letters is not a phone number
    }

    // Remove spaces from the input string
    String cleanedInput = input.replace(" ", "");

    // Initialize counters
    int consecutiveDigits = 0; // Counter for consecutive digits
    int totalDigits = 0; // Counter for total digits in the input

    boolean isPreviousDigit = false; // To track if the previous character was a digit

    // Loop through each character in the cleaned input
    for (char c : cleanedInput.toCharArray()) {
      boolean isDigit = c >= '0' && c <= '9'; // Check if the current character is a digit

      // Check if we have consecutive digits
      if (isDigit && isPreviousDigit) {
        consecutiveDigits++;
        if (consecutiveDigits >= 2) {
          // A run of three digits is found
          return true;
        }
      } else {
        consecutiveDigits = 0; // Reset the consecutive counter if not consecutive digits
      }

      // If the current character is a digit, increment the total digit count
      if (isDigit) {
        totalDigits++;
      }

      // Update if the current character was a digit for the next iteration
      isPreviousDigit = isDigit;
    }

    // If fewer than 2 total digits are found, return false
    return totalDigits >= 2;
  }



  private void onOutsideClick(View v) {
    if (v.getId() != R.id.e0) {
      dismiss();
      sendListener.onDismissDialog();
    }
  }

  private void onKeyboardLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    Rect r = new Rect();
    Window w = TextMsgDialog.this.getWindow();
    if (w == null) return;
    w.getDecorView().getWindowVisibleDisplayFrame(r);

    // Root height minus the visible frame's bottom: a 2000 px root with the frame ending at 1200
    // gives 800.
    int keyboardHeight = TextMsgDialog.this.getWindow().getDecorView().getRootView().getHeight() - r.bottom;

    // Dismisses only on the change from a shown to a hidden keyboard, so layouts before the
    // keyboard first appears do not close the dialog.
    if (keyboardHeight <= 0 && lastKeyboardHeight > 0) {
      dismiss();
      sendListener.onDismissDialog();
    }

    lastKeyboardHeight = keyboardHeight;
  }

  private void onDismissClick(View v) {
    inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    dismiss();
    sendListener.onDismissDialog();
  }

  private void onSendClick(View v) {
    sendText();
  }

  private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEND) {
      sendText();
      return true;
    }
    return false;
  }

  private void onSendIconClick(View v) {
    sendText();
  }

  private void sendText() {
    // Trimmed first, so whitespace-only input gets the empty-input message.
    String message = messageInput.getText().toString().trim();
    String errMessage = isValidText(message);

    if (errMessage == null) {
      sendListener.onTextSend(message);
      inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
      messageInput.setText("");
      dismiss();
    } else {
      // On error the dialog stays open and keeps its text.
      Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
    }
  }

  void setSendListener(OnTextSendListener sendListener) {
    this.sendListener = sendListener;
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // Reset so the next show starts as if no keyboard was seen; a stale height would dismiss the
    // dialog on its first layout.
    lastKeyboardHeight = 0;
  }

  @Override
  public void show() {
    // The window is attached first, then focus, since showSoftInput acts on the focused view.
    super.show();
    messageInput.requestFocus();
    inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);

  }

  public interface OnTextSendListener {
    void onTextSend(String message);

    void onDismissDialog();
  }
}
