/*
 * Holds a label, an array of option strings and a click listener for a choice entry. getKind
 * reports 0xa ORed with the inherited progress. writeTo writes nothing, so this entry adds no
 * bytes to an export stream.
 */
package com.fennenex.lib.obj;

import android.content.DialogInterface;

import com.fennenex.lib.listeners.ExportTask;

import java.io.OutputStream;

public class ChoiceItem extends ExportTask {
    private String label;
    private String[] options;
    private DialogInterface.OnClickListener listener;
    
    public ChoiceItem(String label, String[] options, DialogInterface.OnClickListener listener) {
        this.label = label;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public int getKind() {
        // 0xa is binary 1010, so with progress 0 the kind is 10.
        return progress | 0xa;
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

    public String[] getOptions() {
        return options;
    }

    public String getLabel() {
        return label;
    }
}
