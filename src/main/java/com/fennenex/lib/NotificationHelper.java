/*
 * Fills one mail intent with recipient, subject and body and starts it from the context
 * ContextHolder supplies. ACTION_SENDTO is tried first; if no activity handles it, the same intent
 * becomes ACTION_SEND and is offered through a chooser.
 */
package com.fennenex.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands an e-mail (the glucose-limit alert) to the platform's mail app: ACTION_SENDTO with a
 * mailto: address, or ACTION_SEND when no app takes mailto:.
 */
public class NotificationHelper {

	private static NotificationHelper instance;

	public static NotificationHelper getInstance() {
		if (instance == null) {
			instance = new NotificationHelper();
		}
		return instance;
	}

	public void send(String to, String subject, String body) {
		Context context = ContextHolder.getContext();
		// Uri.encode percent-escapes the address, so characters such as '+' or blanks cannot break
		// the mailto: URI.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Starting an activity from a non-Activity context requires this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setAction(Intent.ACTION_SEND);
			intent.setDataAndType(null, "message/rfc822");
			try {
				context.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException e2) {
			}
		}
	}
}
