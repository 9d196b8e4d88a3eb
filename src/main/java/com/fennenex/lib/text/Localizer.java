/*
 * Loads translated interface strings from per-language raw text resources and serves them by id
 * through a lazily created singleton. getInstance builds the object once and calls loadLanguage,
 * which reads the language from AppSettings2 and fills texts through loadTable. getText looks ids
 * up in that table and falls back to an English table, which is loaded on the first miss or shared
 * when the current language is already English. The format methods substitute numbered
 * placeholders into a looked-up text. A change to the language setting has no effect until
 * loadLanguage runs again.
 */
package com.fennenex.lib.text;

import android.content.Context;

import com.fennenex.app.R;
import com.fennenex.lib.AppSettings2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Localizer
{
    /**
     * Set once by getInstance and never cleared.
     */
    private static Localizer instance;
    /**
     * Id-to-text table for the current language, filled by loadLanguage before getInstance
     * returns.
     */
    private Hashtable texts;
    /**
     * English table consulted when an id is missing from texts; it is the same object as texts
     * when the language is English.
     */
    private Hashtable fallbackTexts;
    /**
     * True once fallbackTexts has been assigned by a load that did not throw; it stops the English
     * resource from being read again on every miss.
     */
    private boolean fallbackLoaded = false;
    private boolean isEnglish = false;

    /**
     * Maps a language code, compared case-insensitively, to its raw resource and parses that into
     * a key-to-text table. Returns null for a code that matches no branch, and an IOException from
     * reading propagates to the caller.
     */
    private Hashtable loadTable(String language, Context context) throws IOException
    {
        int sour = 0;
        if (language.toUpperCase().equals("EN"))
        {
            sour = R.raw.fennenex_en;
        }
        else if (language.toUpperCase().equals("DE"))
        {
            sour = R.raw.fennenex_de;
        }
        else if (language.toUpperCase().equals("ES"))
        {
            sour = R.raw.fennenex_es;
        }
        else if (language.toUpperCase().equals("BA"))
        {
            sour = R.raw.fennenex_ba;
        }
        else if (language.toUpperCase().equals("CN"))
        {
            sour = R.raw.fennenex_cn;
        }
        else if (language.toUpperCase().equals("CT"))
        {
            sour = R.raw.fennenex_ct;
        }
        else if (language.toUpperCase().equals("CZ"))
        {
            sour = R.raw.fennenex_cz;
        }
        else if (language.toUpperCase().equals("DK"))
        {
            sour = R.raw.fennenex_dk;
        }
        else if (language.toUpperCase().equals("F"))
        {
            sour = R.raw.fennenex_f;
        }
        else if (language.toUpperCase().equals("FL"))
        {
            sour = R.raw.fennenex_fl;
        }
        else if (language.toUpperCase().equals("GR"))
        {
            sour = R.raw.fennenex_gr;
        }
        else if (language.toUpperCase().equals("HA"))
        {
            sour = R.raw.fennenex_ha;
        }
        else if (language.toUpperCase().equals("HR"))
        {
            sour = R.raw.fennenex_hr;
        }
        else if (language.toUpperCase().equals("HU"))
        {
            sour = R.raw.fennenex_hu;
        }
        else if (language.toUpperCase().equals("I"))
        {
            sour = R.raw.fennenex_i;
        }
        else if (language.toUpperCase().equals("MT"))
        {
            sour = R.raw.fennenex_mt;
        }
        else if (language.toUpperCase().equals("NL"))
        {
            sour = R.raw.fennenex_nl;
        }
        else if (language.toUpperCase().equals("PL"))
        {
            sour = R.raw.fennenex_pl;
        }
        else if (language.toUpperCase().equals("PT"))
        {
            sour = R.raw.fennenex_pt;
        }
        else if (language.toUpperCase().equals("RU"))
        {
            sour = R.raw.fennenex_ru;
        }
        else if (language.toUpperCase().equals("SE"))
        {
            sour = R.raw.fennenex_se;
        }
        else if (language.toUpperCase().equals("SI"))
        {
            sour = R.raw.fennenex_si;
        }
        else if (language.toUpperCase().equals("SK"))
        {
            sour = R.raw.fennenex_sk;
        }
        else if (language.toUpperCase().equals("TH"))
        {
            sour = R.raw.fennenex_th;
        }
        else if (language.toUpperCase().equals("TR"))
        {
            sour = R.raw.fennenex_tr;
        }
        // Zero means no branch matched, since generated Android resource ids are nonzero.
        if (sour == 0)
        {
            return null;
        }
        InputStream is = context.getApplicationContext().getResources().openRawResource(sour);
        Hashtable h = new Hashtable();
        // The buffer starts at 32 KiB and doubles whenever it fills, so a resource of any size is
        // read whole. For example, with 40,000 bytes the first buffer fills at 32,768, is copied
        // into a 65,536-byte one, and the rest is read into it.
        byte[] buffer = new byte[32*1024];
        int len = 0;
        while (true)
        {
            // Each read fills only the free tail of the buffer; a return of -1 at end of stream,
            // or 0, ends the loop.
            int read = is.read(buffer, len, buffer.length-len);
            if (read <= 0)
            {
                break;
            }
            len += read;
            // Growing as soon as the buffer is full keeps the next read's requested length above
            // zero, so a zero or negative return always means no more data.
            if (len == buffer.length)
            {
                byte[] newBuf = new byte[len*2];
                System.arraycopy(buffer, 0, newBuf, 0, len);
                buffer = newBuf;
            }
        }
        // Only the len bytes actually read are decoded, as UTF-8.
        String body = new String(buffer, 0, len, "UTF-8");
        // Lines must be separated by CR LF; text separated by a bare LF stays in one piece and is
        // parsed as a single entry.
        String lines[] = body.split("\r\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            if (line.length() == 0)
            {
                continue; // empty line
            }
            // Everything before the first '=' is the key. A line without '=', or with nothing
            // after it such as 'key=', yields fewer than two parts because split drops trailing
            // empty strings, so it is skipped.
            String parts[] = line.split("=");
            if (parts.length < 2)
            {
                continue; // invalid line
            }
            String key = parts[0];
            String value = parts[1];
            // Rejoins the remaining parts so that values may contain '='; for 'a=b=c' the key is
            // 'a' and the value is 'b=c'.
            for (int j = 2; j < parts.length; j++)
            {
                value += "=" + parts[j];
            }
            // Exactly one leading '&' is stripped, so '&Save' is stored as 'Save' and '&&x' as
            // '&x'.
            if (value.startsWith("&"))
            {
                value = value.substring(1);
            }
            // A repeated key overwrites the earlier entry, so the last line wins.
            h.put(key, value);
        }
        return h;
    }

    /**
     * Returns the current-language text for id. On a miss it loads the English table once and
     * looks there. The marker without '!' means English was loaded but lacks the id; the one with
     * '!' means English could not be read.
     */
    public String getText(Context context, String id)
    {
        String result = (String) texts.get(id);
        if (result == null)
        {
            if (!fallbackLoaded)
            {
                // If this load throws, fallbackLoaded stays false and the next miss tries again.
                try {
                    fallbackTexts = loadTable("EN", context);
                    fallbackLoaded = true;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fallbackLoaded)
            {
                result = (String) fallbackTexts.get(id);
                if (result == null)
                {
                    return "No text found";
                }
            }
            else
            {
                return "No text found!";
            }
        }
        return result;
    }

    private Localizer()
    {
    }

    /**
     * The first call creates the instance and loads its language; later calls ignore context and
     * return the same object.
     */
    public static Localizer getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new Localizer();
            instance.loadLanguage(context);
        }
        return instance;
    }

    /**
     * Builds a new Vector on each call, with DE first and EN second, so callers may modify it
     * without affecting later calls.
     */
    public Vector getSupportedLanguages()
    {
        Vector result = new Vector();
        result.add("DE");
        result.add("EN");
        result.add("BA");
        result.add("CT");
        result.add("CZ");
        result.add("DK");
        result.add("ES");
        result.add("F");
        result.add("FL");
        result.add("GR");
        result.add("HA");
        result.add("HR");
        result.add("HU");
        result.add("I");
        result.add("MT");
        result.add("NL");
        result.add("PL");
        result.add("PT");
        result.add("RU");
        result.add("SE");
        result.add("SI");
        result.add("SK");
        return result;
    }

    /**
     * Takes the part of text 1154 between double quotes or, lacking those, between parentheses.
     * The closing search starts one past the first inner character, so for 'FenneNex "Pro"' the
     * result is "Pro".
     */
    public String getQuotedName(Context context)
    {
        String extendedName = getText(context, "1154");
        int begin = extendedName.indexOf('\"');
        if (begin == -1)
        {
            // A double quote takes precedence; '(' is used only when the text contains no '"' at
            // all.
            begin = extendedName.indexOf('(');
        }
        int end = -1;
        if (begin > -1)
        {
            begin++;
            end = extendedName.indexOf('\"', begin+1);
            if (end == -1)
            {
                end = extendedName.indexOf(')', begin+1);
            }
        }
        // Falls back to the whole text when there is no opening mark or no closing mark is found.
        if (begin > -1 && end > -1)
        {
            return extendedName.substring(begin, end);
        }
        else
        {
            return extendedName;
        }
    }

    public String formatOne(Context context, String id, String para1)
    {
        // Replaces every '%1' in the text; for example, the text '%1 units' with para1 '5' gives
        // '5 units'.
        return getText(context, id).replaceAll("%1", para1);
    }

    public String formatTwo(Context context, String id, String para1, String para2)
    {
        // Placeholders are filled in order, so a para1 that itself contains '%2' is replaced again
        // by para2.
        return getText(context, id).replaceAll("%1", para1).replaceAll("%2", para2);
    }

    public String formatThree(Context context, String id, String para1, String para2, String para3)
    {
        return getText(context, id).replaceAll("%1", para1).replaceAll("%2", para2).replaceAll("%3", para3);
    }

    /**
     * Reads the language from settings and points texts at its table. When the language is EN and
     * the English table is already loaded, that table is reused instead of re-reading the
     * resource.
     */
    public void loadLanguage(Context context)
    {
        AppSettings2 settings = AppSettings2.getInstance(context);
        String language = settings.getLanguage2();
        isEnglish = language.toUpperCase().equals("EN");
        if (!isEnglish || !fallbackLoaded)
        {
            try {
                texts = loadTable(language, context);
                if (isEnglish)
                {
                    // An English load also becomes the fallback, so getText does not read EN a
                    // second time.
                    fallbackLoaded = true;
                    fallbackTexts = texts;
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                // A failed read leaves an empty table, so every lookup goes to the English
                // fallback.
                texts = new Hashtable();
            }
        }
        else
        {
            // English is already loaded, so texts and fallbackTexts now share one table.
            texts = fallbackTexts;
        }
    }
}
