/*
 * Base class for export options. Subclasses supply a kind, a dialog click handler, the bytes to
 * write and progress updates. enabled starts false and is public, and progress is a field that
 * subclasses can use.
 */
package com.fennenex.lib.listeners;

import android.content.DialogInterface;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ExportTask {

	public boolean enabled = false;

	protected int progress;

	public abstract int getKind();

	public abstract DialogInterface.OnClickListener getClickListener();

	public abstract void writeTo(OutputStream outStream) throws IOException;

	public abstract void setProgress(int value);

}
