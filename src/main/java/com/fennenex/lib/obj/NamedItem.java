/*
 * Holds an int code, a title, a text and a click listener for a list entry. getKind reports 9 ORed
 * with progress. writeTo writes nothing, so only the in-memory object carries these values.
 */
package com.fennenex.lib.obj;

import android.content.DialogInterface;

import com.fennenex.lib.listeners.ExportTask;

import java.io.OutputStream;

public class NamedItem extends ExportTask {
    private int code;
    private String title;
    private String text;
    private DialogInterface.OnClickListener listener;
    
    public NamedItem(int code, String title, String text, DialogInterface.OnClickListener listener) {
        this.code = code;
        this.title = title;
        this.text = text;
        this.listener = listener;
    }
    
    private NamedItem() {}
    
    @Override
    public int getKind() {
        // 9 is binary 1001, so progress bits outside those two positions show through in the
        // result.
        return progress | 9;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        return listener;
    }

    @Override
    public void writeTo(OutputStream out) {
    }
    
    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
