/*
 * Receives the date picked in a date dialog and writes it back into the owning DeviceEntryView,
 * storing the built date in its selectedIndex field and showing the formatted text on its
 * dateButton.
 */
package com.fennenex.app.gui.devices;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.core.app.AppHelpers;

class DatePickListener implements DatePickerDialog.OnDateSetListener
{
    final DeviceEntryView owner;

    DatePickListener(DeviceEntryView owner)
    {
        this.owner = owner;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // Android's picker gives months counted from 0, so March arrives as 2 and is passed on as
        // 3 to both calls.
        owner.selectedIndex = AppHelpers.makeDate(year, month + 1, day);
        owner.dateButton.setRightText(AppHelpers.dateText(year,
                                             month + 1,
                                             day,
                                             owner.activity));
    }
}
