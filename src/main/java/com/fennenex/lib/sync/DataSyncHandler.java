/*
 * Uploads diary entries for a date range and imports the server's reply into local storage.
 * buildEntity loads entries through EntryLoader and renders each record as one fixed-width text
 * line, then sends the whole form encrypted as a single "edata" field. checkHeader and
 * findResultEnd frame the response and parseResponse decrypts it. parseImportData groups the lines
 * into slots and annotations per month and writes each month to a staged binary file, which
 * importImportedFiles merges into DiaryStore and then deletes. processChunk separately writes
 * '|'-framed named files from a streamed chunk, and every file goes to external or app-private
 * storage according to AppSettings2.
 */
package com.fennenex.lib.sync;

import android.content.Context;
import android.os.Environment;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.StorageException;
import com.fennenex.lib.measurement.FileHeader;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.storage.ColumnRepository;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.storage.EntryLoader;
import com.fennenex.lib.sync.http.SyncProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class DataSyncHandler implements SyncProtocol
{
    /**
     * Set once at construction and sent URL-encoded in the form body built by buildEntity; nothing
     * else here reads it.
     */
    private String password;

    /**
     * Merges every staged "FenneNexImportedData" file in the data directory into the diary store,
     * one month file at a time, and deletes each staged file once it has been saved.
     */
    private void importImportedFiles(Context ctx) throws IOException
    {
        // External storage is used when the setting is on, which throws if the card isn't mounted
        // or the directory can't be created; otherwise the app's private files directory is used.
        File filesDir;
        if (AppSettings2.getInstance(ctx).isSaveDataOnSdCard())
        {
            if (!Environment.getExternalStorageState().toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase()))
                throw new IOException("SD-Card not ready!");

            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            filesDir = new File(path + "/Android/data/com.fennenex.app/files");
            if (!filesDir.exists())
            {
                boolean dirCreated = filesDir.mkdirs();

                if (!dirCreated)
                    throw new IOException("SD-Card permission denied!");
            }
        }
        else
            filesDir = ctx.getFilesDir();

        // The lists are reused for every staged file: filled from one file, merged, then cleared
        // at the end of the iteration, so one month's entries never reach the next store.
        Vector sensorSlotsList = new Vector();
        Vector annotations = new Vector();
        int starttime = 0;
        int endtime = 0;

        // Every directory entry is checked, and the prefix is matched as a substring, so it may
        // sit anywhere in the name.
        File[] allFiles = filesDir.listFiles();
        for (File fp : allFiles)
        {
            int pos = fp.getName().indexOf("FenneNexImportedData");
            if (pos > -1)
            {
                // Skips the 20-character prefix plus the '-' separator and takes the six-character
                // month key that writeImportFile put into the name.
                String date = fp.getName().substring(pos + 20 + 1, (pos + 20 + 1) + 6);
                // A fresh store is made for each staged file and positioned with setDate on the
                // first day before the range is replaced and saved.
                DiaryStore store = DiaryStore.createInstance();
                // The name is rebuilt from the month key, so it only matches fp when fp carries
                // the exact "FenneNexImportedData-<key>.txt" form.
                String filename = BleUtils.concat3("FenneNexImportedData-", date, ".txt");
                InputStream is;
                // The stream is opened with the same storage choice and checks used to list the
                // directory.
                if (AppSettings2.getInstance(ctx).isSaveDataOnSdCard())
                {
                    if (!Environment.getExternalStorageState().toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase()))
                        throw new IOException("SD-Card not ready!");

                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File filesDir2 = new File(path + "/Android/data/com.fennenex.app/files");
                    if (!filesDir2.exists())
                    {
                        boolean dirCreated = filesDir2.mkdirs();

                        if (!dirCreated)
                            throw new IOException("SD-Card permission denied!");
                    }

                    File f = new File(filesDir2.getAbsolutePath(), filename);
                    is = new FileInputStream(f);
                }
                else
                    is = ctx.openFileInput(filename);
                try
                {
                    // The header holds 32-bit little-endian ints in the order writeImportFile
                    // uses: version, slot count, slots, annotation count, annotations; bytes 02 00
                    // 00 00 give version 2.
                    int version = (is.read() & 0xFF) | (is.read() & 0xFF) << 8
                            | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
                    int slotCount = (is.read() & 0xFF) | (is.read() & 0xFF) << 8
                            | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
                    // The version is passed to each SensorSlots.read and FileHeader.read so that
                    // records are parsed in the layout they were written with.
                    for (int s = 0; s < slotCount; s++)
                        sensorSlotsList.add(SensorSlots.read(is, version));
                    int annotationCount = (is.read() & 0xFF) | (is.read() & 0xFF) << 8
                            | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
                    for (int a = 0; a < annotationCount; a++)
                        annotations.add(FileHeader.read(is, version));
                }
                finally
                {
                    // A failure to close is only printed, so a file that was read fully is still
                    // merged.
                    try{is.close();}catch(Exception e){e.printStackTrace();}
                }
                // The replaced range runs from the first slot's getVersion to the last slot's,
                // which parseImportData sets to the integer day from the line's first eight
                // characters; annotation getFlags, set from the same day, are used only when there
                // are no slots.
                if (sensorSlotsList.size() > 0)
                {
                    starttime = ((SensorSlots)sensorSlotsList.firstElement()).getVersion();
                    endtime = ((SensorSlots)sensorSlotsList.lastElement()).getVersion();
                }
                else if (annotations.size() > 0)
                {
                    starttime = ((FileHeader)annotations.firstElement()).getFlags();
                    endtime = ((FileHeader)annotations.lastElement()).getFlags();
                }
                // The order matters: the store is positioned, then the range is replaced with the
                // staged data, then the month is saved.
                store.setDate(starttime, ctx);
                store.replaceRange(starttime, endtime, sensorSlotsList, annotations);
                store.saveMonth(ctx);
                sensorSlotsList.removeAllElements();
                annotations.removeAllElements();
                // The staged file is deleted only after saveMonth returns; an exception above
                // propagates and leaves the file for a later import.
                fp.delete();
            }
        }
    }

    public DataSyncHandler(String password)
    {
        this.password = password;
    }

    /**
     * Left-pads with zeros to four characters, so 7 becomes "0007", 45 becomes "0045" and 1234
     * stays "1234"; 10000 or more comes out longer than four.
     */
    private String padToFourDigits(int value)
    {
        String s;
        if (value < 10) s = "000" + value;
        else if (value < 100) s = "00" + value;
        else if (value < 1000) s = "0" + value;
        else s = String.valueOf(value);
        return s;
    }

    /**
     * Builds one upload line: version, record id, '1' for a baseline or '0' otherwise, code, a
     * four-character serial, type padded to three digits, prefix, then the value with CRLF
     * replaced by "||" so a record never spans lines, ending in CRLF. This is the field order that
     * parseImportData reads back.
     */
    private String formatRecord(SensorRecord r, String version, String serial, boolean isBaseline)
    {
        String result = BleUtils.newBuilder(version).append(r.getId()).toString();
        if (isBaseline)
            result = BleUtils.concatBuilder(result, "1").toString();
        else
            result = BleUtils.concatBuilder(result, "0").toString();
        byte score = r.getFrequency();
        StringBuilder sb = BleUtils.newBuilder(result);
        // A zero frequency forces the serial to "0000"; parseImportData gives frequency 0 to types
        // 7 and 9, whose serial field it never parses.
        if (score == 0)
        {
            serial = "0000";
            sb.append(r.getCode());
        }
        else
            sb.append(r.getCode());
        sb.append(serial);
        // The type is padded to three digits, so 5 becomes "005", 42 becomes "042" and 123 stays
        // "123".
        if (r.getType() < 10)
            sb.append("00");
        else if (r.getType() < 100)
            sb.append("0");
        result = sb.append(r.getType()).toString();
        String value = r.getValue().replaceAll("\r\n", "||");
        return BleUtils.newBuilder(result).append(r.getPrefix()).append(value).append("\r\n").toString();
    }

    /**
     * Builds the upload body for the days from startDate to endDate, with all slot lines first and
     * all annotation lines after them; any failure while creating the entity yields null.
     */
    @Override
    public HttpEntity buildEntity(Calendar startDate, Calendar endDate,
            Context ctx)
    {
        // Dates are rendered as yyyyMMdd; Calendar.MONTH counts from zero, hence the +1, so month
        // index 0 becomes "01" and day 5 becomes "05".
        int year = startDate.get(Calendar.YEAR);
        int month = startDate.get(Calendar.MONTH) + 1;
        int day = startDate.get(Calendar.DAY_OF_MONTH);
        StringBuilder datumVon = BleUtils.newBuilder(String.valueOf(year));
        if (month < 10)
        {
            datumVon.append("0");
            datumVon.append(month);
        }
        else
            datumVon.append(String.valueOf(month));
        datumVon = BleUtils.newBuilder(datumVon.toString());
        if (day < 10)
        {
            datumVon.append("0");
            datumVon.append(day);
        }
        else
            datumVon.append(String.valueOf(day));
        String datumvon = datumVon.toString();

        year = endDate.get(Calendar.YEAR);
        month = endDate.get(Calendar.MONTH) + 1;
        day = endDate.get(Calendar.DAY_OF_MONTH);
        StringBuilder datumBis = BleUtils.newBuilder(String.valueOf(year));
        if (month < 10)
        {
            datumBis.append("0");
            datumBis.append(month);
        }
        else
            datumBis.append(String.valueOf(month));
        datumBis = BleUtils.newBuilder(datumBis.toString());
        if (day < 10)
        {
            datumBis.append("0");
            datumBis.append(day);
        }
        else
            datumBis.append(String.valueOf(day));
        String datumbis = datumBis.toString();
        // Both ends are moved to noon of their own day before loading.
        Calendar starttime = AppHelpers.calendarAt(AppHelpers.dateOf(startDate), 12, 0, 0);
        Calendar endtime = AppHelpers.calendarAt(AppHelpers.dateOf(endDate), 12, 0, 0);
        EntryLoader store = new EntryLoader();
        store.loadRange(starttime, endtime, -1, -1, null, true, ctx);
        Enumeration records;
        String data = "";
        SensorSlots ss;
        // These cache the string forms of version and serial; they are recomputed only when the
        // numeric value changes from one slot to the next.
        String lastVersion = null;
        String lastSerial = null;
        int currentVersion = -1;
        int currentSerial = -1;
        String tags = "";
        // advanceDay steps through the loaded range one day at a time, and getCount and getEntry
        // then expose that day's slots.
        while (store.advanceDay())
        {
            int numEntries = store.getCount();
            for (int i = 0; i < numEntries; i++)
            {
                ss = (SensorSlots)store.getEntry(i);
                if (ss.getVersion() != currentVersion)
                {
                    currentVersion = ss.getVersion();
                    lastVersion = String.valueOf(currentVersion);
                }
                if (ss.getSerial() != currentSerial)
                {
                    currentSerial = ss.getSerial();
                    lastSerial = padToFourDigits(currentSerial);
                }
                records = SensorSlots.elements(ss);
                while (records.hasMoreElements())
                {
                    SensorRecord r = (SensorRecord)records.nextElement();
                    data = BleUtils.concat(data, formatRecord(r, lastVersion, lastSerial, false));
                    // Values of type-11 records are collected into a ';'-separated list that is
                    // later split into file names.
                    if (r.getType() == 11)
                        tags = BleUtils.newBuilder(tags).append(r.getValue()).append(";").toString();
                }
            }
        }
        // Annotations become baseline lines, with getFlags and getSize taking the roles of version
        // and serial; the serial cache starts at 0 with "0000", so an annotation of size 0 gets
        // "0000".
        Vector baselines = store.getAnnotations();
        currentVersion = 0;
        currentSerial = 0;
        String lastBaseline = "0000";
        FileHeader fh;
        for (int i = 0; i < baselines.size(); i++)
        {
            fh = (FileHeader)baselines.elementAt(i);
            if (fh.getFlags() != currentVersion)
            {
                currentVersion = fh.getFlags();
                lastVersion = String.valueOf(currentVersion);
            }
            if (fh.getSize() != currentSerial)
            {
                currentSerial = fh.getSize();
                lastBaseline = padToFourDigits(currentSerial);
            }
            data = BleUtils.concat(data, formatRecord(fh.getInfo(), lastVersion, lastBaseline, true));
        }
        String dataString = data;
        String tagsString = tags;
        String[] tagArray = tagsString.split(";");
        // The form fields come in this order: email, password, SE, datumVon, datumBis, Version,
        // data. Only the user name, password and data are URL-encoded; the other values are
        // literals.
        String sData = BleUtils.concatBuilder(BleUtils.concat(BleUtils.concat3(BleUtils.concat3(BleUtils.concat(BleUtils.concatBuilder(BleUtils.newBuilder("email=")
            .append(UnitFormatter.encodeForUrl(AppSettings2.getInstance(ctx).getOnlineUserName())).toString(), "&password=")
            .append(UnitFormatter.encodeForUrl(this.password)).toString(), "&SE=sinovo"), "&datumVon=", datumvon), "&datumBis=", datumbis),
            "&Version=1.0.47"), "&data=")
            .append(UnitFormatter.encodeForUrl(dataString)).toString();
        File tagFile;
        for (String tf : tagArray)
        {
            if (tf.length() == 0)
                continue;
            if (AppSettings2.getInstance(ctx).isSaveDataOnSdCard())
                tagFile = new File(UnitFormatter.getAttachmentsDir(ctx) + tf);
            else
                tagFile = new File(ctx.getFilesDir(), tf);
            if (tagFile.exists())
                continue;
        }
        // The whole form string is encrypted by encryptNameValue into a single "edata" pair, and
        // UrlEncodedFormEntity then form-encodes that pair; getBytes uses the platform default
        // charset, which is UTF-8 on Android.
        byte[] sByte = sData.getBytes();
        ArrayList nameValuePairs = new ArrayList(1);
        byte[] pData = sByte;
        int pLength = sByte.length;
        nameValuePairs.add(UnitFormatter.encryptNameValue(pData, "edata"));
        try
        {
            return new UrlEncodedFormEntity(nameValuePairs);
        }
        catch(Throwable t)
        {
            return null;
        }
    }

    // ---------------------------------------------------------------
    // Protocol identity & streaming
    // ---------------------------------------------------------------

    @Override
    public boolean isStreaming() { return false; }

    /**
     * The query parameters are fixed; only their encrypted form is appended after "edata=" to
     * ServerConfig.syncUrl.
     */
    @Override
    public String buildUrl() throws StorageException
    {
        String msgData = "platform=android&zc=UTF-8&version=1.0.47&id=10&DS=005";
        return BleUtils.concatBuilder(ServerConfig.syncUrl, "edata=")
                .append(UnitFormatter.encryptForQuery(msgData)).toString();
    }

    /**
     * Gives a three-way answer for a buffer that is still growing: 0 while fewer than 28 bytes
     * have arrived, -1 when the first 28 don't begin with the expected success text, 1 when they
     * do.
     */
    @Override
    public int checkHeader(byte[] buffer)
    {
        if (buffer.length < 28) return 0;
        String s = new String(buffer, 0, 28);
        if (!s.startsWith("Synchronisation erfolgreich!")) return -1;
        return 1;
    }

    /**
     * Returns the index just past the first "</data>", so a match at k=10 gives 17; -1 means it
     * hasn't arrived yet. The bound length-6 keeps k+6 inside the array.
     */
    @Override
    public int findResultEnd(byte[] buffer)
    {
        for (int k = 0; k < buffer.length - 6; k++)
        {
            if (buffer[k] == '<' && buffer[k+1] == '/' && buffer[k+2] == 'd'
                && buffer[k+3] == 'a' && buffer[k+4] == 't'
                && buffer[k+5] == 'a' && buffer[k+6] == '>')
            {
                int end = k + 7;
                if (buffer.length >= end) return end;
                return -1;
            }
        }
        return -1;
    }

    /**
     * Only text starting with "Error" or "Fehler" counts as failure; any other text, including an
     * empty string, counts as success.
     */
    @Override
    public boolean isSuccess(String result)
    {
        return !result.startsWith("Error") && !result.startsWith("Fehler");
    }

    // ---------------------------------------------------------------
    // Result parsing
    // ---------------------------------------------------------------

    private String decodeText(String resultText) throws StorageException
    {
        // Decodes only the first decrypted.length bytes as UTF-8; any failure is rethrown as a
        // StorageException that carries just the message.
        try
        {
            ByteChunk decrypted = UnitFormatter.decryptPayload(resultText);
            resultText = new String(decrypted.data, 0,
                decrypted.length, "UTF-8");
            return resultText;
        }
        catch(Exception e)
        {
            throw new StorageException(e.getMessage());
        }
    }

    /**
     * Returns null on success and an error message for any failure; a non-I/O Throwable is also
     * printed.
     */
    @Override
    public String parseResponse(String resultText, Context ctx)
    {
        // The response is parsed first so that this response's staged files exist when
        // importImportedFiles scans the directory; a malformed line surfaces here as an exception
        // turned into a message.
        try
        {
            parseImportData(decodeText(resultText), ctx);
            importImportedFiles(ctx);
        }
        catch(FileNotFoundException fnfe)
        {
            return fnfe.getMessage();
        }
        catch(IOException ioe)
        {
            return ioe.getMessage();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            return t.toString();
        }
        return null;
    }

    private void parseImportData(String resultText, Context ctx) throws IOException
    {
        // Drops the first 40 and the last 7 characters of the decrypted text; if nothing is left,
        // no file is staged.
        String content = resultText.substring(40,resultText.length()-7);
        if (content.length() == 0)
            return;
        String date = null;
        String version = null;
        String serial = null;
        String ip = null;
        String sn = null;
        String cp = null;
        String dp = null;
        String dv = null;
        int iVersion = 0;
        int iSerial = 0;
        int iConverter = 0;
        int iCode = 0;
        Vector allSensorSlots = new Vector();
        Vector allAnnotations = new Vector();
        SensorSlots curCont = null;
        String file = "";
        boolean newSlot;
        // Lines are split on CRLF, the terminator formatRecord writes.
        String[] parent = content.split("\r\n");
        for (int i = 0; i < parent.length; i++)
        {
            SensorRecord mV = SensorRecord.create();
            // Each line is a fixed-width record
            String dataString = parent[i];
            // The fixed columns are 0-8 day, 8-30 id, 30 baseline flag, 31-43 code, 43-47 serial,
            // 47-50 type, 50-53 prefix and 53 to the end value. A line shorter than 53 characters
            // throws StringIndexOutOfBoundsException.
            date = dataString.substring(0,8);
            version = dataString.substring(8,30);
            serial = dataString.substring(30,31);
            ip = dataString.substring(31,43);
            sn = dataString.substring(43,47);
            cp = dataString.substring(47,50);
            dp = dataString.substring(50,53);
            dv = dataString.substring(53);
            // When the first six characters of the day change, the previous month is written to
            // its staged file and the lists are reset. The empty check skips the first line, and
            // an identical day ends the test early.
            if (file.length() > 0 && !date.equals(file) && !date.substring(0,6).equals(file.substring(0,6)))
            {
                writeImportFile(allSensorSlots, allAnnotations, file.substring(0,6), ctx);
                allSensorSlots.removeAllElements();
                allAnnotations.removeAllElements();
                curCont = null;
            }
            iVersion = Integer.parseInt(date);
            int code = Integer.parseInt(cp);
            mV.setId(version);
            mV.setCode(ip);
            mV.setType(code);
            mV.setPrefix(dp);
            // Types above 10 that ColumnRepository reports as kind 3 are normalised: YES, WAHR,
            // TRUE, JA, 1 and -1 in any case become "1", and anything else becomes "0".
            if (code > 10)
            {
                SensorInfo c = ColumnRepository.getInstance(ctx).findById(code);
                if (c != null && c.getKind() == 3)
                {
                    String s = dv.toUpperCase();
                    if (s.equals("YES") ||
                        s.equals("WAHR") ||
                        s.equals("TRUE") ||
                        s.equals("JA") ||
                        s.equals("1") ||
                        s.equals("-1"))
                        mV.setValue("1");
                    else
                        mV.setValue("0");
                }
                else
                    mV.setValue(dv);

            }
            else
              mV.setValue(dv);

            // Types 7 and 9 get frequency 0 and skip serial parsing, so iSerial and iConverter
            // keep the previous line's values. Other types parse sn, which goes through
            // roundToQuarterHour when that setting is on.
            if (code == 7 || code == 9)
                mV.setFrequency((byte)0);
            else
            {
                iSerial = Integer.parseInt(sn);
                if (AppSettings2.getInstance(ctx).isRoundTime())
                    iConverter = AppHelpers.roundToQuarterHour(iSerial);
                else
                    iConverter = Integer.parseInt(sn);
                mV.setFrequency((byte)1);
            }
            // A flag of "1" turns the record into an annotation carrying the day in flags and the
            // serial in size, the reverse of buildEntity's baseline path.
            if (serial.equals("1"))
            {
                FileHeader h = new FileHeader();
                h.setInfo(mV);
                h.setFlags(iVersion);
                h.setSize(iSerial);
                allAnnotations.add(h);
            }
            else
            {
                // A new slot is needed when none is open, when the open slot already holds this
                // type, or when its code differs from iConverter.
                newSlot = false;
                if (curCont == null) newSlot = true;
                else if (SensorSlots.findEntry(curCont, code) != null)
                    newSlot = true;
                else if (curCont.getCode() != iConverter) newSlot = true;
                // A new slot is also opened when the key differs from the previous line's, when
                // the day changed, or for any frequency-0 record.
                if (iConverter != iCode || !date.equals(file) || newSlot || (mV.getFrequency() == 0))
                {
                    // A frequency-0 record goes into a code -1 slot at the start of this day's
                    // trailing run of slots. For days [A, B, B] and day B, pos ends at 1: slot 1
                    // is reused if its code is -1, otherwise a new -1 slot is inserted at 1; with
                    // no same-day slots a new one is appended.
                    if (mV.getFrequency() == 0)
                    {
                        SensorSlots entry;
                        int pos = allSensorSlots.size() - 1;
                        while (pos > -1)
                        {
                            entry = (SensorSlots)allSensorSlots.elementAt(pos);
                            if (entry.getVersion() != iVersion) break;
                            pos--;
                        }
                        pos++;
                        if (pos >= allSensorSlots.size())
                        {
                            entry = new SensorSlots();
                            entry.setCode(-1);
                            entry.setSerial(iSerial);
                            entry.setVersion(iVersion);
                            allSensorSlots.add(entry);
                        }
                        else
                        {
                            entry = (SensorSlots)allSensorSlots.elementAt(pos);
                            if (entry.getCode() != -1)
                            {
                                entry = new SensorSlots();
                                entry.setCode(-1);
                                entry.setSerial(iSerial);
                                entry.setVersion(iVersion);
                                allSensorSlots.insertElementAt(entry, pos);
                            }
                        }
                        SensorSlots.add(entry, mV);
                    }
                    else
                    {
                        // Any other record starts a new current slot keyed by iConverter, appended
                        // in the order the lines arrive.
                        curCont = new SensorSlots();
                        curCont.setCode(iConverter);
                        curCont.setSerial(iSerial);
                        curCont.setVersion(iVersion);
                        allSensorSlots.add(curCont);
                        SensorSlots.add(curCont, mV);
                    }
                }
                else
                    SensorSlots.add(curCont, mV);
                iCode = iConverter;
            }
            file = date;
        }
        // This guards content made only of separators, where split returns an empty array and file
        // stays empty; otherwise the last month is written here.
        if (parent.length > 0)
            writeImportFile(allSensorSlots, allAnnotations, file.substring(0,6), ctx);
    }

    /**
     * Writes each complete "name|length|data" entry in chunk[0..size) to a file and returns the
     * offset just past the last complete entry, so the caller can keep the rest. For example,
     * "a.txt|3|xyz" writes "xyz" to a.txt and returns 11.
     */
    @Override
    public int processChunk(byte[] chunk, int size,
            Context ctx) throws IOException
    {
        // Chunk layout: file name '|' length '|' data, repeated
        String currentFile = null;
        int start = 0;
        int end = 0;
        OutputStream out;
        for (int i = 0; i < size; i++)
        {
            if (chunk[i] != '|') continue;
            if (currentFile == null)
            {
                currentFile = new String(chunk,start,i-start);
                start = i;
                continue;
            }
            // The length is the text between the two '|', and i then moves to the first data byte.
            int length = Integer.parseInt(new String(chunk,start+1,i-start-1));
            i++;
            start = i + length;
            // When an entry's data isn't fully inside the chunk, parsing stops and the end of the
            // previous complete entry is returned.
            if (size < start) { return end; }
            if (AppSettings2.getInstance(ctx).isSaveDataOnSdCard())
            {
                if (!Environment.getExternalStorageState().toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase()))
                    throw new IOException("SD-Card not ready!");

                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File filesDir = new File(path + "/Android/data/com.fennenex.app/files");
                if (!filesDir.exists())
                {
                    boolean dirCreated = filesDir.mkdirs();

                    if (!dirCreated)
                        throw new IOException("SD-Card permission denied!");
                }

                File f = new File(filesDir.getAbsolutePath(), currentFile);
                // Names whose canonical path falls outside the files directory, such as "../x",
                // are rejected before anything is written.
                String basePath = filesDir.getCanonicalPath() + File.separator;
                if (!f.getCanonicalPath().startsWith(basePath))
                    throw new IOException("Invalid file name: " + currentFile);
                // An existing file of the same name is deleted first so that the entry replaces it
                // completely.
                if (f.exists())
                    if (!f.delete())
                        throw new IOException("SD-Card permission denied!");

                out = new FileOutputStream(new File(f.getAbsolutePath()));
            }
            else
            {
                ctx.deleteFile(currentFile);
                out = ctx.openFileOutput(currentFile, Context.MODE_PRIVATE);
            }
            try
            {
                out.write(chunk, i, length);
                out.flush();
            }
            finally
            {
                try{out.close();}catch(Exception e){}
            }
            // This jumps past the data so that '|' bytes inside it are never read as separators;
            // the next name begins at start.
            i = start - 1;
            currentFile = null;
            end = start;
        }
        return end;
    }

    // ---------------------------------------------------------------
    // Import file helpers
    // ---------------------------------------------------------------

    private void writeImportFile(Vector allSensorSlots, Vector allAnnotations,
        String file, Context ctx) throws IOException
    {
        // Writes one month as "<prefix>-<yyyyMM>.txt", replacing any earlier file of that name, in
        // the layout importImportedFiles reads back.
        String filename = BleUtils.concat3("FenneNexImportedData-", file, ".txt");
        OutputStream out;
        if (AppSettings2.getInstance(ctx).isSaveDataOnSdCard())
        {
            if (!Environment.getExternalStorageState().toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase()))
                throw new IOException("SD-Card not ready!");

            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            File filesDir = new File(path + "/Android/data/com.fennenex.app/files");
            if (!filesDir.exists())
            {
                boolean dirCreated = filesDir.mkdirs();

                if (!dirCreated)
                    throw new IOException("SD-Card permission denied!");
            }

            File f = new File(filesDir.getAbsolutePath(), filename);
            if (f.exists())
                if (!f.delete())
                    throw new IOException("SD-Card permission denied!");

            out = new FileOutputStream(new File(f.getAbsolutePath()));
        }
        else
        {
            ctx.deleteFile(filename);
            out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
        }
        try
        {
            // Writes version 2 and then each count as little-endian ints; write keeps only the low
            // eight bits, so a size of 300 becomes 2C 01 00 00.
            out.write(2); out.write(0x0); out.write(0x0); out.write(0x0);
            int size = allSensorSlots.size();
            out.write(size); out.write(size >> 8); out.write(size >> 16); out.write(size >> 24);
            for (int i = 0; i < size; i++)
                SensorSlots.write(out, (SensorSlots)allSensorSlots.elementAt(i));
            size = allAnnotations.size();
            out.write(size); out.write(size >> 8); out.write(size >> 16); out.write(size >> 24);
            for (int i = 0; i < size; i++)
                FileHeader.write(out, (FileHeader)allAnnotations.elementAt(i));
        }
        finally
        {
            // Errors on flush and close are only printed, not rethrown.
            try{out.flush();}catch(Exception e){e.printStackTrace();}
            try{out.close();}catch(Exception e){e.printStackTrace();}
        }
    }

}
