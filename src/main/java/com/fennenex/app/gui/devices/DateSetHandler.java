/*
 * Receives the date picked in a DatePicker dialog, stores a date value built from it in the owning
 * page's mode field and shows it as text on that page's birthdayButton.
 */
package com.fennenex.app.gui.devices;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.core.app.AppHelpers;

//Handle OK Button for date in given context
class DateSetHandler implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months count from 0, so 1 is added: January arrives as 0 and is passed on
			// as 1.
			owner.mode = AppHelpers.makeDate(year, monthOfYear+1, dayOfMonth);
			owner.birthdayButton.setRightText(AppHelpers.dateText(year, monthOfYear+1, dayOfMonth, owner.activity));
		}

		final PersonalDataPage owner;

		DateSetHandler(PersonalDataPage page3) {
			owner = page3;
		}
	}
