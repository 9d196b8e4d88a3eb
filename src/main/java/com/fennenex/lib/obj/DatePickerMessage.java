/*
 * Describes a date-picker entry with a year, month, day and an OnDateSetListener. getKind reports
 * 3 ORed with progress. getClickListener returns null, so a chosen date reaches code only through
 * getDateListener. writeTo writes nothing.
 */
package com.fennenex.lib.obj;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.fennenex.lib.listeners.ExportTask;

import java.io.OutputStream;

public class DatePickerMessage extends ExportTask {
    private DatePickerDialog.OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    
    /**
     * Values are stored exactly as passed, with no range check.
     */
    public DatePickerMessage(int year, int month, int day, DatePickerDialog.OnDateSetListener listener) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.listener = listener;
    }

    @Override
    public int getKind() {
        return progress | 3;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        return null;
    }

    @Override
    public void writeTo(OutputStream out) {
    }
    
    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public DatePickerDialog.OnDateSetListener getDateListener() {
        return listener;
    }

    public int getYear() {
        return year;
    }
}
