/*
 * Writes a camera photo as a JPEG with a random upper-case UUID name into the attachments
 * directory, then records that file name as a type-11 reading in a new session merged into the
 * DiaryStore. The image is the given bitmap, rotated by the capture page's angle, or the intent's
 * "data" extra when the bitmap is null. Quality steps down a fixed table until the file fits in
 * 512 KB.
 */
package com.fennenex.app.gui.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;

import com.fennenex.app.gui.inputscreen.PhotoCapturePage;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Session;
import com.fennenex.lib.storage.DiaryStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * This class is implementation of a function saving the bitmap.
 */
public class BitmapSaver {

	
	/**
	 * Saves the bitmap.
	 */
	protected static void saveBitmap(Intent data, Context context, Bitmap bitmap)
			throws IOException {
		
		FileOutputStream outStream = null;
		
		try {
			String fileName = UUID.randomUUID().toString().toUpperCase() + ".jpg";
			File directory = new File(UnitFormatter.getAttachmentsDir(context));
			
			if (!directory.exists()) {
				directory.mkdirs();
			}
			
			File file = new File(directory.getAbsolutePath(), fileName);

			outStream = new FileOutputStream(file);
			
			// Qualities are tried from index counter onward. Example: start 0, quality 100 gives
			// 700 KB, 75 gives 400 KB, so the loop stops with counter 2 and index 1 is stored.
			int[] compression = new int[] { 100, 75, 50, 40, 30, 20, 10 };
			
			int counter = AppSettings2.getInstance(context).getLastPictureCompression();
			
			if (bitmap != null) {
				int orientation = PhotoCapturePage.getInstance().getPhotoRotation();
				
				try {					
					if (orientation != 0) {
						Matrix m = new Matrix();
						m.postRotate(orientation);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
					} 
					
					do {
						// Truncating before each attempt drops the previous, too large output, so
						// position() measures only the current attempt.
						outStream.getChannel().truncate(0L);
						bitmap.compress(Bitmap.CompressFormat.JPEG, compression[counter], outStream);
						counter++;
					} while(outStream.getChannel().position() > 512 * 1024l && counter < 7);
				} catch (Throwable t) {
					t.printStackTrace();
					// A failure in rotation or compression deletes the partial file and rethrows,
					// so no diary record is written.
					file.delete();
					throw new IOException(t);
				}
			} else {
				Bundle extras = data.getExtras();
				Bitmap photo = (Bitmap) extras.get("data");
				
				do {
					outStream.getChannel().truncate(0L);
					photo.compress(Bitmap.CompressFormat.JPEG, compression[counter], outStream);
					counter++;
				} while(outStream.getChannel().position() > 512 * 1024l && counter < 7);
			}

			// The reached level is saved while the stored level is still 0, so later saves start at
			// the level that kept the first photo within 512 KB.
			if (AppSettings2.getInstance(context).getLastPictureCompression() == 0) {
				AppSettings2.getInstance(context).setLastPictureCompression(counter - 1);
			}
			
			outStream.flush();
			
			DiaryStore store = DiaryStore.getInstance(context);
			LightReading reading = new LightReading();
			reading.setFrequency((byte) 1);
			reading.setType(11);
			reading.setValue(fileName);
			
			Session session = new Session(null);
			session.setCode(0);
			session.add(reading);
			store.mergeRecords(session, null, context, true);
		} finally {
			try {
				// Close errors, including a null stream when opening failed, are swallowed so the
				// original exception propagates.
				outStream.close();
			} catch (Exception ex) {
				// ignore
			}
		}
	}
}
