/*
 * Holds a title, a text and a click listener for a plain entry. getKind reports 8 ORed with
 * progress. writeTo writes nothing, so these values exist only in memory.
 */
package com.fennenex.lib.obj;

import android.content.DialogInterface;

import com.fennenex.lib.listeners.ExportTask;

import java.io.OutputStream;

public class SimpleItem extends ExportTask {
    private String title;
    private String text;
    private DialogInterface.OnClickListener listener;
    
    public SimpleItem(String title, String text, DialogInterface.OnClickListener listener) {
        this.title = title;
        this.text = text;
        this.listener = listener;
    }

    @Override
    public int getKind() {
        // 8 is binary 1000, so with progress 0 the kind is 8.
        return progress | 8;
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

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
