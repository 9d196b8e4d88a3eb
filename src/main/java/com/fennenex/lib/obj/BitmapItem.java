/*
 * Serializes a titled image entry to and from a byte stream. writeTo emits the int 2, six UTF
 * strings, then width, height and the raw pixel bytes; read parses the same layout back, starting
 * at the first string. Each pixel travels as four bytes in A, R, G, B order, so a 2x3 image
 * carries 24 pixel bytes. Read failures come out as the original IOException, thrown unchecked
 * through rethrow.
 */
package com.fennenex.lib.obj;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.fennenex.lib.listeners.ExportTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapItem extends ExportTask {
    private String name;
    private String title;
    private String subtitle;
    private String notes;
    private String tag;
    private String key;
    private Bitmap bitmap;
    
    private BitmapItem() {}
    
    public BitmapItem(String name, String title, String subtitle, String notes, String tag, String key, Bitmap bitmap) {
        this.name = name;
        this.title = title;
        this.subtitle = subtitle;
        this.notes = notes;
        this.tag = tag;
        this.key = key;
        this.bitmap = bitmap;
    }
    
    /**
     * Expects the stream to sit just past the leading int that writeTo emits, since its first read
     * is the name string. The private constructor leaves every field null until these reads fill
     * them.
     */
    public static ExportTask read(InputStream in) {
        BitmapItem image = new BitmapItem();
        
        DataInputStream dataIn = new DataInputStream(in);
        
        try {
            image.name = dataIn.readUTF();
            image.title = dataIn.readUTF();
            image.subtitle = dataIn.readUTF();
            image.notes = dataIn.readUTF();
            image.tag = dataIn.readUTF();
            image.key = dataIn.readUTF();
            int width = dataIn.readInt();
            int height = dataIn.readInt();
            // Rejects sizes whose byte count would not fit in an int before allocating:
            // 30000x30000 needs 3.6 billion bytes, which is above Integer.MAX_VALUE, so it throws
            // instead of overflowing the array length.
            if (width <= 0 || height <= 0 || (long) width * height * 4 > Integer.MAX_VALUE) {
                throw new IOException("Invalid bitmap size: " + width + "x" + height);
            }
            
            byte[] data = new byte[width*height*4];
            // Reads until every pixel byte has arrived; a stream that ends early throws
            // EOFException.
            dataIn.readFully(data, 0, data.length);
            
            int[] pixels = new int[data.length >> 2];
            // Masking with 0xff keeps a byte such as 0x80 at 128 instead of sign-extending it, so
            // bytes 0x80 0xFF 0x00 0x10 become the pixel 0x80FF0010.
            for (int i = 0, n = pixels.length, j = 0; i < n; i++) {
                int a = (data[j++] & 0xff) << 24;
                int r = (data[j++] & 0xff) << 16;
                int g = (data[j++] & 0xff) << 8;
                int b = (data[j++] & 0xff);
                pixels[i] = a | r | g | b;
            }
            
            image.bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        catch (IOException ioe) {
            // rethrow never returns; the throw keyword here only tells the compiler that this path
            // ends.
            throw rethrow(ioe);
        }
                
        return image;
    }

    @Override
    public int getKind() {
        // ORs the inherited progress with 2, the same value that writeTo writes first.
        return progress | 2;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        return null;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeInt(2);
        // writeUTF throws NullPointerException for a null string and UTFDataFormatException beyond
        // 65535 encoded bytes, so every string field must be set and bounded.
        dataOut.writeUTF(name);
        dataOut.writeUTF(title);
        dataOut.writeUTF(subtitle);
        dataOut.writeUTF(notes);
        dataOut.writeUTF(tag);
        dataOut.writeUTF(key);
        
        // Width
        dataOut.writeInt(bitmap.getWidth());
        
        // Height
        dataOut.writeInt(bitmap.getHeight());
        
        // Bitmap
        int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];
        // A stride equal to the width packs rows back to back with no padding, which matches the
        // width*height layout that read expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] data = new byte[pixels.length*4];
        for (int i = 0, j = 0, n = pixels.length; i < n; i++) {
            int pixel = pixels[i];
            data[j++] = (byte)(pixel >> 24);
            data[j++] = (byte)(pixel >> 16);
            data[j++] = (byte)(pixel >> 8);
            data[j++] = (byte)(pixel);
        }
        dataOut.write(data);
    }
    
    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getNotes() {
        return notes;
    }

    // Passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at the call site, so no throws
        // clause is needed while the JVM still throws the original checked exception.
        throw (T) thrown;
    }
}
