/*
 * Handles keys from an on-screen KeyboardView by editing a bound EditText; only onRelease acts.
 * Codes 0 to 9 type that digit, 14 a comma, 18 a point, 10 to 13 and 15 the characters + - * / and
 * >, 16 deletes, and 17 calls the navigation bar's handleBackPress and then sends an ENTER key to
 * the enter listener, each only when set and input is not locked. A typed character replaces the
 * selection or is inserted at the caret, the whole text is set back on the field and the caret
 * moves just past the new character. Other codes are ignored.
 */
package com.fennenex.app.gui.lib;

import android.inputmethodservice.KeyboardView;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppStorage;

public class NumericKeyListener implements KeyboardView.OnKeyboardActionListener {

	private EditText editText;
	/**
	 * Read only for key 17; the typing and delete keys do not check it.
	 */
	private boolean inputLocked;
	private NavigationBarActivity navigationBar;
	/**
	 * Receives the ENTER key event built when key 17 is released.
	 */
	private android.view.View.OnKeyListener enterKeyListener;

	/**
	 * Empty constructor.
	 */
	public NumericKeyListener() {
	}

	/**
	 * Constructor.
	 * 
	 * @param navigationBar Navigation bar activity.
	 */
	public NumericKeyListener(NavigationBarActivity navigationBar) {
		this.navigationBar = navigationBar;
	}

	/**
	 * Get the edit text to bind to.
	 * 
	 * @return EditText to bind to.
	 */
	public EditText getEditText() {
		return editText;
	}

	/**
	 * Set the edit text to bind.
	 * 
	 * @param editText EditText to bind.
	 */
	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	/**
	 * Set the enter key listener.
	 * 
	 * @param listener Enter key listener.
	 */
	public void setEnterKeyListener(View.OnKeyListener listener) {
		this.enterKeyListener = listener;
	}

	/**
	 * Set lock state for the input.
	 * 
	 * @param inputLocked Input lock state.
	 */
	public void setInputLocked(boolean inputLocked) {
		this.inputLocked = inputLocked;
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		// do nothing
	}

	public void onPress(int primaryCode) {
		// do nothing
	}

	public void onRelease(int primaryCode) {
		// Selection bounds; both are equal when there is only a caret, and both are 0 when no
		// field is bound.
		int start = (editText != null) ? editText.getSelectionStart() : 0;
		int end = (editText != null) ? editText.getSelectionEnd() : 0;

		switch (primaryCode) {
		case 17:
			AppStorage.getInstance().getClass();
			if (navigationBar != null && !inputLocked) {
				AppStorage.getInstance().getClass();
				navigationBar.handleBackPress();
			}

			if (enterKeyListener != null && !inputLocked) {
				// The ENTER event is handed over with the field's root view as the view argument.
				KeyEvent event = new KeyEvent(6, KeyEvent.KEYCODE_ENTER);
				enterKeyListener.onKey(editText.getRootView(), KeyEvent.KEYCODE_ENTER, event);
			}

			return;
		case 1:
			// With a selection the typed character replaces it; otherwise it is inserted at the
			// caret.
			editText.setText((start != end) ? editText.getText().replace(start, end, "1")
					: editText.getText().insert(start, "1"));

			// The caret goes to start + 1, just after the new character.
			editText.setSelection(start + 1);
			break;
		case 2:
			editText.setText((start != end) ? editText.getText().replace(start, end, "2")
					: editText.getText().insert(start, "2"));

			editText.setSelection(start + 1);
			break;
		case 3:
			if (start != end) {
				editText.setText(editText.getText().replace(start, end, "3"));
			} else {
				// Unlike the other keys, the caret-insert case for 3 sets the text as a String
				// with an editable buffer type; the caret then moves as for the others.
				editText.setText(editText.getText().insert(start, "3").toString(),
						TextView.BufferType.EDITABLE);
			}

			// Example: text "12" with the caret at 1 becomes "132" with the caret at 2.
			editText.setSelection(start + 1);
			break;
		case 4:
			editText.setText((start != end) ? editText.getText().replace(start, end, "4")
					: editText.getText().insert(start, "4"));

			editText.setSelection(start + 1);
			break;
		case 5:
			editText.setText((start != end) ? editText.getText().replace(start, end, "5")
					: editText.getText().insert(start, "5"));

			editText.setSelection(start + 1);
			break;
		case 6:
			editText.setText((start != end) ? editText.getText().replace(start, end, "6")
					: editText.getText().insert(start, "6"));

			editText.setSelection(start + 1);
			break;
		case 7:
			editText.setText((start != end) ? editText.getText().replace(start, end, "7")
					: editText.getText().insert(start, "7"));

			editText.setSelection(start + 1);
			break;
		case 8:
			editText.setText((start != end) ? editText.getText().replace(start, end, "8")
					: editText.getText().insert(start, "8"));

			editText.setSelection(start + 1);
			break;
		case 9:
			editText.setText((start != end) ? editText.getText().replace(start, end, "9")
					: editText.getText().insert(start, "9"));

			editText.setSelection(start + 1);
			break;
		case 0:
			editText.setText((start != end) ? editText.getText().replace(start, end, "0")
					: editText.getText().insert(start, "0"));

			editText.setSelection(start + 1);
			break;
		// Key 14 types a comma.
		case 14:
			editText.setText((start != end) ? editText.getText().replace(start, end, ",")
					: editText.getText().insert(start, ","));

			editText.setSelection(start + 1);
			break;
		// Key 18 types a point.
		case 18:
			editText.setText((start != end) ? editText.getText().replace(start, end, ".")
					: editText.getText().insert(start, "."));

			editText.setSelection(start + 1);
			break;
		case 10:
			editText.setText((start != end) ? editText.getText().replace(start, end, "+")
					: editText.getText().insert(start, "+"));

			// For the sign keys a failing setSelection is caught and ignored, so the text change
			// still stands without moving the caret.
			try {
				editText.setSelection(start + 1);
			} catch (Exception e) {
			}
			break;
		case 11:
			editText.setText((start != end) ? editText.getText().replace(start, end, "-")
					: editText.getText().insert(start, "-"));

			try {
				editText.setSelection(start + 1);
			} catch (Exception e) {
			}
			break;
		case 12:
			editText.setText((start != end) ? editText.getText().replace(start, end, "*")
					: editText.getText().insert(start, "*"));

			try {
				editText.setSelection(start + 1);
			} catch (Exception e) {
			}
			break;
		case 13:
			editText.setText((start != end) ? editText.getText().replace(start, end, "/")
					: editText.getText().insert(start, "/"));

			try {
				editText.setSelection(start + 1);
			} catch (Exception e) {
			}
			break;
		case 15:
			editText.setText((start != end) ? editText.getText().replace(start, end, ">")
					: editText.getText().insert(start, ">"));

			try {
				editText.setSelection(start + 1);
			} catch (Exception e) {
			}
			break;
		case 16:
			CharSequence editableText;

			// With a selection the range is removed and the caret goes to its start; an empty
			// result can only come from a selection starting at 0, and is cleared through
			// TextKeyListener.clear instead of setText.
			if (start != end) {
				editableText = editText.getText().delete(start, end);

				if (editableText.length() != 0) {
					editText.setText(editableText);
				} else {
					TextKeyListener.clear(editText.getText());
				}

				editText.setSelection(start);
			} else if (start > 0) {
				if (start != editText.getText().length()) {
					editText.setText(editText.getText().delete(start - 1, start));
					editText.setSelection(start - 1);
				} else {
					// At the end of the text the prefix is taken instead, e.g. "123" with the
					// caret at 3 becomes "12" with the caret at 2, and "1" becomes empty with the
					// caret at 0.
					editableText = editText.getText().subSequence(0, start - 1);

					if (editableText.length() != 0) {
						editText.setText(editableText);
					} else {
						editText.setText("");
						TextKeyListener.clear(editText.getText());
					}

					editText.setSelection(start - 1);
				}
			}
			break;
		// Every code not listed above is ignored.
		default:
		}
	}

	public void onText(CharSequence text) {
		// do nothing
	}

	public void swipeDown() {
		// do nothing
	}

	public void swipeLeft() {
		// do nothing
	}

	public void swipeRight() {
		// do nothing
	}

	public void swipeUp() {
		// do nothing
	}
}
