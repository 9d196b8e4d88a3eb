package com.fennenex.app.gui.lib;

import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.method.TextKeyListener;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Digit-only keyboard listener that stops accepting characters once the text reaches maxLength.
 */
public class LimitedKeyListener implements KeyboardView.OnKeyboardActionListener {

	private int maxLength = Integer.MAX_VALUE;
	private EditText editText;
	private boolean inputLocked;

	/**
	 * Constructor.
	 */
	public LimitedKeyListener() {
	}

	/**
	 * Set the edit text to bind to.
	 * 
	 * @param editText EditText to bind to.
	 */
	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	/**
	 * Set the maximum input length.
	 * 
	 * @param maxLength Maximum input length.
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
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
		// once the maximum length is reached only the delete key is handled
		if (editText.getText().length() == maxLength && primaryCode != 16) {
			return;
		}

		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		Editable text;

		switch (primaryCode) {
		// Key 17 is accepted but does nothing here.
		case 17:
			// nothing to do for this key
			return;
		case 16:
			CharSequence editableText;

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

			return;
		case 1:
			// Replaces the selected range or inserts at the caret; the result is applied after the
			// switch.
			text = (start != end) ? editText.getText().replace(start, end, "1")
					: editText.getText().insert(start, "1");
			break;
		case 2:
			text = (start != end) ? editText.getText().replace(start, end, "2")
					: editText.getText().insert(start, "2");
			break;
		case 3:
			if (start != end) {
				text = editText.getText().replace(start, end, "3");
				break;
			}

			// Inserting 3 is applied directly as an editable string and returns early, skipping
			// the shared setText.
			editText.setText(editText.getText().insert(start, "3").toString(), TextView.BufferType.EDITABLE);

			editText.setSelection(start + 1);
			return;
		case 4:
			text = (start != end) ? editText.getText().replace(start, end, "4")
					: editText.getText().insert(start, "4");
			break;
		case 5:
			text = (start != end) ? editText.getText().replace(start, end, "5")
					: editText.getText().insert(start, "5");
			break;
		case 6:
			text = (start != end) ? editText.getText().replace(start, end, "6")
					: editText.getText().insert(start, "6");
			break;
		case 7:
			text = (start != end) ? editText.getText().replace(start, end, "7")
					: editText.getText().insert(start, "7");
			break;
		case 8:
			text = (start != end) ? editText.getText().replace(start, end, "8")
					: editText.getText().insert(start, "8");
			break;
		case 9:
			text = (start != end) ? editText.getText().replace(start, end, "9")
					: editText.getText().insert(start, "9");
			break;
		case 0:
			text = (start != end) ? editText.getText().replace(start, end, "0")
					: editText.getText().insert(start, "0");
			break;
		// Any other key, including the separators and operators used elsewhere, is ignored.
		default:
			return;
		}

		editText.setText(text);
		// Caret goes to start + 1, right after the inserted digit.
		editText.setSelection(start + 1);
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
