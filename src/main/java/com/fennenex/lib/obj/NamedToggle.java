/*
 * Stores a named value with a click listener and an enabled flag. writeTo emits the int 1 followed
 * by the name and value strings, and read parses just those two strings back. The listener and
 * enabled flag are never written, so an object built by read has a null listener and enabled
 * false. Read errors propagate as the original IOException through rethrow.
 */
package com.fennenex.lib.obj;

import android.content.DialogInterface;

import com.fennenex.lib.listeners.ExportTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NamedToggle extends ExportTask {
    private String name;
    private String value;
    private DialogInterface.OnClickListener listener;
    private boolean enabled;
    
    private NamedToggle() {}
    
    public NamedToggle(String name, String value, DialogInterface.OnClickListener listener, boolean enabled) {
        this.name = name;
        this.value = value;
        this.enabled = enabled;
        this.listener = listener;
    }
    
    /**
     * Expects the leading int 1 to have already been consumed, because its first read is the name
     * string.
     */
    public static ExportTask read(InputStream in) {
        NamedToggle toggle = new NamedToggle();
        DataInputStream dataIn = new DataInputStream(in);
        
        try {
            toggle.name = dataIn.readUTF();
            toggle.value = dataIn.readUTF();
        }
        catch (IOException ioe) {
            // rethrow never returns; the throw only ends this path for the compiler.
            throw rethrow(ioe);
        }
        
        return toggle;
    }
    
    @Override
    public int getKind() {
        return progress | 1;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        return listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        // This 1 matches the 1 in getKind, and read does not consume it.
        dataOut.writeInt(1);
        // A null name or value makes writeUTF throw NullPointerException.
        dataOut.writeUTF(name);
        dataOut.writeUTF(value);
    }
    
    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Always false on an instance built by read, because that path never sets it.
     */
    public boolean isEnabled() {
        return enabled;
    }

    // Passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so the checked IOException escapes
        // without a throws clause.
        throw (T) thrown;
    }
}
