/*
 * Filters what the user types into an hour or minute HintEditText, keeping it at one or two digits
 * checked against a maximum from updateMaxValue. beforeTextChanged saves the old text and whether
 * the edit only deletes. afterTextChanged compares the new text with it and rewrites the Editable
 * in place, setting ignoreChange so the callback that rewrite triggers is skipped. After each
 * accepted pass, every registered TextListener receives the final text.
 */
package com.fennenex.lib;

import android.text.Editable;
import android.text.TextWatcher;

import com.fennenex.app.gui.lib.HintEditText;
import com.fennenex.lib.listeners.TextListener;

import java.util.Iterator;
import java.util.Vector;

public class TimeInputWatcher implements TextWatcher {
	private HintEditText owner;
	/**
	 * Zero until updateMaxValue is called, so that call must come before input is checked.
	 */
	private int maxValue;

	private String previousText;
	private boolean deleting = false;
	private boolean ignoreChange = false;
	private boolean enabled = true;
	private boolean forHours;
	private Vector listeners = new Vector();

	public TimeInputWatcher(HintEditText owner, boolean forHours) {
		super();
		this.owner = owner;
		this.forHours = forHours;
	}

	public void addListener(TextListener listener) {
		this.listeners.add(listener);
	}

	/*
	 * @see
	 * android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// While disabled, edits pass untouched and listeners are not told.
		if (!this.enabled)
			return;

		// Check if we have to ignore the next call on this textwatcher
		if (this.ignoreChange) {
			this.ignoreChange = false;
			System.out.println("ignoreNext: " + s);
			return;
		}

		// Nothing to compare against while the previous text is empty
		if (this.previousText.length() > 0) {
			System.out.println("afterTextChanged: " + s);
			// A pending redraw on the owner means the next keystroke overwrites the field; the
			// flag is consumed here either way.
			boolean redraw = owner.isRedrawPending();
			owner.clearRedrawPending();
			if (redraw && (s != null)) {
				if (!this.deleting) {
					boolean found = true;
					char newChar = 0;
					// Finds the first typed character absent from the old text: previous "12" and
					// new "152" give '5', and the field becomes "5"; a non-digit empties it
					// instead.
					for (int i = 0; i < s.length(); i++) {
						newChar = s.charAt(i);
						found = false;
						for (int j = 0; j < this.previousText.length(); j++) {
							if (this.previousText.charAt(j) == newChar) {
								found = true;
								break;
							}
						}
						if (found)
							continue;
						// Not found
						System.out.println("Not found: " + newChar);
						try {
							char[] cArray = new char[1];
							cArray[0] = newChar;
							String newString = new String(cArray);
							// Does it throw exception?
							int defaultInt = Integer.parseInt(newString);
							this.ignoreChange = true;
							s.replace(0, s.length(), newString);
						} catch (Exception e) {
							this.ignoreChange = true;
							s.clear();
						}
						break;
					}
					// Every character already existed, so a repeat is looked for; characters are
					// taken as '0' to '9' via c - 48, and previous "12" with new "121" leaves "1".
					if (found) {
						boolean[] digits = new boolean[10];
						for (int i = 0; i < s.length(); i++) {
							int digit = s.charAt(i) - 48;
							if (digits[digit]) {
								System.out.println("Found double: "
										+ newChar);
								try {
									char[] cArray = new char[1];
									cArray[0] = s.charAt(i);
									String newString = new String(cArray);
									// Does it throw exception?
									int defaultInt = Integer
											.parseInt(newString);
									this.ignoreChange = true;
									s.replace(0, s.length(), newString);
								} catch (Exception e) {
									this.ignoreChange = true;
									s.clear();
								}
								break;
							}
							digits[digit] = true;
						}
					}
				} else {
					// Any deletion while a redraw is pending empties the whole field.
					s.clear();
				}
			} else {
				// Without a redraw, a deletion that changes the first character is cut back to the
				// old first character: previous "15" minus '1' leaves "5", which becomes "1".
				if ((s != null) && (s.length() > 0)
						&& (s.length() < previousText.length())) {
					// Change of the first character
					if (s.charAt(0) != this.previousText.charAt(0)) {
						this.ignoreChange = true;
						s.replace(0, s.length(), this.previousText
								.substring(0, 1));
					}
				} else if ((s != null) && (s.length() > previousText.length())) {
					// Add any in the second char
					String newString = this.previousText;
					// Only the first new character is appended, always at the end whatever the
					// cursor position: previous "1" and new "51" give "15".
					for (int i = 0; i < s.length(); i++) {
						char newChar = s.charAt(i);
						boolean found = false;
						for (int j = 0; j < this.previousText.length(); j++) {
							if (this.previousText.charAt(j) == newChar) {
								found = true;
								break;
							}
						}
						if (found)
							continue;
						// Not found
						System.out.println("Not found2: " + newChar);
						try {
							char[] cArray = new char[1];
							cArray[0] = newChar;
							newString += new String(cArray);
						} catch (Exception e) {
							s.clear();
						}
						break;
					}
					// Check if it is the same
					if (newString.equals(this.previousText)) {
						// No new character found, e.g. a repeated digit
						System.out.println("newString.equals(oldString)");
						// A doubled digit such as "11" from "1" adds no new character, so it is
						// taken from the field as it stands.
						if ((s.length() == 2) && (s.charAt(0) == s.charAt(1))) {
							newString = s.toString();
						}
					}
					boolean inputEqual = true;
					int value = 0;
					try {
						value = Integer.parseInt(newString);
						inputEqual = false;
					} catch (Exception e) {
					}
					// Rejected, restoring the old text: a non-number, a value above maxValue ("25"
					// with 23), 0 in twelve-hour mode, or more than two characters.
					if (inputEqual || value > this.maxValue
							|| ((this.maxValue == 12) && (value == 0))
							|| (newString.length() > 2)) {
						// Not a valid number
						this.ignoreChange = true;
						s.replace(0, s.length(), previousText);
					} else {
						// A valid number (at most 2 chars)
						if (!s.toString().equals(newString)) {
							this.ignoreChange = true;
							s.replace(0, s.length(), newString);
						}
					}
				}
			}
		}
		// Reached on every enabled, non-skipped pass, including same-length edits that no branch
		// above changes; after an in-place rewrite, s holds the new text.
		if (s != null) {
			for (Iterator iterator = this.listeners.iterator(); iterator.hasNext();) {
				TextListener listener = (TextListener) iterator.next();
				listener.addWatcher(this, s.toString());
			}
		}
	}

	/*
	 * @see
	 * android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Not used
	}

	/*
	 * @see
	 * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		this.previousText = s.toString();
		// after == 0 means the edit inserts nothing, i.e. a pure deletion.
		this.deleting = (after == 0);
	}

	/**
	 * @return the maxValue
	 */
	public int getMaxValue() {
		return this.maxValue;
	}

	/**
	 * The hour field is capped at 12 in twelve-hour mode and at 23 otherwise; the minute field is
	 * capped at 59.
	 */
	public void updateMaxValue(boolean twelveHourMode) {
		if (forHours == true) {
			this.maxValue = (twelveHourMode) ? 12 : 23;
		}
		else {
			this.maxValue = 59;
		}
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
