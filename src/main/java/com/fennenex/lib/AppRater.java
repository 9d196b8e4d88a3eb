/*
 * Builds a three-button dialog whose title and rating button share one localized text; each button
 * writes its choice through the caller's editor and commits it at once.
 */
package com.fennenex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fennenex.lib.text.Localizer;

/**
 * The rating prompt. Main.onResume decides when it is due from the "apprater" preferences
 * (date_firstlaunch, remind_day, dontshowagain); the buttons write those keys through the given
 * editor.
 */
public class AppRater {

	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		String rate = Localizer.getInstance(context).getText(context, "226") + " FenneNex";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(rate);
		builder.setPositiveButton(rate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Committed before the store page opens, so the choice is kept when the app is
				// left.
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		});
		builder.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the start of today plus 7 × 86,400 × 1,000 = 604,800,000 ms, one week
				// ahead.
				editor.putLong("remind_day", UnitFormatter.startOfTodayMillis() + 7L * 86400L * 1000L);
				editor.commit();
			}
		});
		builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Same flag as rating, without opening the store page.
				editor.putBoolean("dontshowagain", true);
				editor.commit();
			}
		});
		builder.create().show();
	}
}
