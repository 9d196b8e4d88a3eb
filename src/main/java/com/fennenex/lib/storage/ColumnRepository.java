/*
 * Keeps an in-memory list of SensorInfo records, sorted by id, and loads and saves it as one
 * binary file. The single instance loads the file on the first getInstance call, either from a
 * fixed directory on external storage or from app-private storage depending on AppSettings2. Any
 * load error is swallowed, leaving whatever records were read before it. The file holds a 4-byte
 * little-endian version, a 4-byte little-endian count and that many records written and read by
 * SensorInfo. Changes made with add or clear reach the file only through save.
 */
package com.fennenex.lib.storage;

import android.content.Context;
import android.os.Environment;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.measurement.SensorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public class ColumnRepository {

    private static ColumnRepository instance;

    /**
     * Raw Vector of SensorInfo, handed out directly by getRecords.
     */
    private Vector records = new Vector();

    private ColumnRepository(final Context context) {

        // A missing file, an unmounted card or a read error leaves the list empty or partly filled
        // instead of failing getInstance.
        try {
            this.load(context);
        } catch (Exception e) {
        };

    }

    private void load(final Context context) throws IOException {
        InputStream in;

        if (AppSettings2.getInstance(context).isSaveDataOnSdCard()) {
            String state = Environment.getExternalStorageState();

            if (!state.toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase())) {
                throw new IOException("SD-Card not mounted!");
            }

            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.fennenex.app/files");

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new IOException("SD-Card not ready!");
                }
            }

            in = new FileInputStream(new File(dir.getAbsolutePath(), "UdtSpecDB.txt"));
        } else {
            in = context.openFileInput("UdtSpecDB.txt");
        }

        // Version
        int version = in.read() & 0xFF;
        // Bytes are little-endian, so 1, 0, 0, 0 give version 1, the value save writes, and the
        // version is passed to each SensorInfo.read call.
        version = version | ((in.read() << 8) & 0xFF00);
        version = version | ((in.read() << 16) & 0xFF0000);
        version = version | ((in.read() << 24) & 0xFF000000);

        // Anzahl der Elemente
        int count = in.read() & 0xFF;
        count = count | ((in.read() << 8) & 0xFF00);
        count = count | ((in.read() << 16) & 0xFF0000);
        count = count | ((in.read() << 24) & 0xFF000000);

        for (int i = 0; i < count; i++) {
            this.records.add(SensorInfo.read(in, version));
        }

        in.close();
    }

    /**
     * The context is used only on the first call, and later calls return the existing instance
     * whatever context they pass.
     */
    public static ColumnRepository getInstance(final Context context) {

        if (instance == null) {
            instance = new ColumnRepository(context);
        }

        return instance;
    }

    public void add(SensorInfo id) {
        int insertIndex = 0;

        // contains compares with equals, and the loop below also skips a record whose id matches
        // an existing one.
        if (this.records.contains(id)) {
            return;
        }

        // keep the records sorted by id; an id that is already present is not added again
        for (int i = 0; i < this.records.size(); i++) {
            SensorInfo temp = (SensorInfo)this.records.elementAt(i);

            // Example: ids 2, 5, 9 and new id 7 make insertIndex 1, then 2, then 9 > 7 stops the
            // loop at 2, giving 2, 5, 7, 9. An id above all, like 10, ends with insertIndex 3 and
            // is appended, and an empty list inserts at 0.
            if (temp.getId() > id.getId()) {
                insertIndex = i;

                break;
            } else if (temp.getId() == id.getId()) {
                return;
            }

            insertIndex = i+1;
        }

        this.records.insertElementAt(id, insertIndex);
    }

    public SensorInfo findById(final int id) {

        for (Iterator i = this.records.iterator(); i.hasNext(); ) {
            SensorInfo current = (SensorInfo)i.next();

            if (current.getId() == id) {
                return current;
            };
        };

        return null;
    }


    public Vector getRecords() {
        return this.records;
    }

    public void clear() {
        this.records.removeAllElements();
    }

    public void save(final Context context) throws IOException {
        OutputStream out;

        if (AppSettings2.getInstance(context).isSaveDataOnSdCard()) {
            String state = Environment.getExternalStorageState();

            if (!state.toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase())) {
                throw new IOException("SD-Card not mounted!");
            }

            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.fennenex.app/files");

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new IOException("SD-Card not ready!");
                }
            }

            out = new FileOutputStream(new File(dir.getAbsolutePath(), "UdtSpecDB.txt"));
        } else {
            // Mode 0 writes the file from the start, replacing its previous contents.
            out = context.openFileOutput("UdtSpecDB.txt", 0);
        }

        // The version is always written as 1, whatever version the file was loaded with.
        try {
            // Version
            out.write(1);
            out.write(0);
            out.write(0);
            out.write(0);

            // Anzahl der Elemente
            int size = this.records.size();
            // OutputStream.write keeps only the low 8 bits, so size 300 is written as 44, 1, 0, 0,
            // which load reassembles into 300.
            out.write(size);
            out.write(size >> 8);
            out.write(size >> 16);
            out.write(size >> 24);

            for (Iterator i = this.records.iterator(); i.hasNext(); ) {
                SensorInfo current = (SensorInfo)i.next();

                SensorInfo.write(out, current);
            }
        } finally {
            // flush and close each have their own catch so close still runs when flush fails. An
            // exception from the writes above still reaches the caller after them.
            try {
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            };
        };
    }

}
