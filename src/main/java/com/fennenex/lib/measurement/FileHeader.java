/*
 * Serializes a header made of a SensorRecord followed by two 32-bit integers, flags and size, each
 * stored low byte first. read and write are static and mirror each other field by field, so a
 * change to one must be made to the other. An IOException from the stream leaves both methods
 * unchecked through sneakyThrow, so callers do not declare it.
 */
package com.fennenex.lib.measurement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHeader
{
  private SensorRecord info;
  private int          flags;
  private int          size;

  public FileHeader()
  {
  }

  public static FileHeader read(InputStream is,int version)
  {
    try
    {
      FileHeader dest=new FileHeader();
      dest.info=SensorRecord.read(is,version);
      // Assembles four single-byte reads with the lowest byte first; for example, bytes 04 03 02
      // 01 give 0x01020304.
      dest.flags=(is.read() & 0xFF) | 
                 ((is.read() & 0xFF)<<8) |
                 ((is.read() & 0xFF)<<16) |
                 ((is.read() & 0xFF)<<24);
      dest.size=(is.read() & 0xFF) | 
                ((is.read() & 0xFF)<<8) |
                ((is.read() & 0xFF)<<16) |
                ((is.read() & 0xFF)<<24);
      return dest;
    }
    catch (IOException ex)
    {
      throw sneakyThrow(ex);
    }
  }

  public static void write(OutputStream os,FileHeader src)
  {
    try
    {
      SensorRecord.write(os,src.info);
      // OutputStream.write(int) keeps only the low eight bits, so each shift emits one byte,
      // lowest first, which matches the order read expects.
      os.write(src.flags);
      os.write(src.flags>>8);
      os.write(src.flags>>16);
      os.write(src.flags>>24);
      os.write(src.size);
      os.write(src.size>>8);
      os.write(src.size>>16);
      os.write(src.size>>24);
    }
    catch (IOException ex)
    {
      throw sneakyThrow(ex);
    }
  }

  public int getFlags()
  {
    return flags;
  }

  public SensorRecord getInfo()
  {
    return info;
  }

  public int getSize()
  {
    return size;
  }

  public void setFlags(int flags)
  {
    this.flags=flags;
  }

  public void setInfo(SensorRecord info)
  {
    this.info=info;
  }

  public void setSize(int size)
  {
    this.size=size;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
