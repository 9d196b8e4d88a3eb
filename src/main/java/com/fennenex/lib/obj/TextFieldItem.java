/*
 * Holds a titled text value with a click listener and a TextWatcher. getKind reports 0xb ORed with
 * progress. writeTo emits the int 11 followed by the title and text. The listener and watcher are
 * not written, and no read method is shown, so only the two strings persist.
 */
package com.fennenex.lib.obj;

import android.content.DialogInterface;
import android.text.TextWatcher;

import com.fennenex.lib.listeners.ExportTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TextFieldItem extends ExportTask {
    private String title;
    private String text;
    private DialogInterface.OnClickListener listener;
    private TextWatcher watcher;
    
    public TextFieldItem(String title, String text, DialogInterface.OnClickListener listener, TextWatcher watcher) {
        this.title = title;
        this.text = text;
        this.listener = listener;
        this.watcher = watcher;
    }
    
    private TextFieldItem() {}
    
    @Override
    public int getKind() {
        // 0xb is binary 1011, so with progress 0 the kind is 11.
        return progress | 0xb;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        return listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        // 11 equals the 0xb in getKind.
        dataOut.writeInt(11);
        // writeUTF throws NullPointerException when title or text is null.
        dataOut.writeUTF(title);
        dataOut.writeUTF(text);
    }
    
    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
    
    public TextWatcher getWatcher() {
        return watcher;
    }
}
