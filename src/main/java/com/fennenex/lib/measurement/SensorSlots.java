/*
 * Holds SensorRecords keyed by their type, together with version, code, serial and label values,
 * and converts them to and from a stream. The binary form is version, code and serial as 4-byte
 * little-endian integers, then a record count and that many SensorRecords; label is never
 * serialized. Most operations are static methods that take the instance as their first argument.
 * IOExceptions leave read and write unchecked through sneakyThrow.
 */
package com.fennenex.lib.measurement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SensorSlots
{
  private int      version;
  private int      code;
  /**
   * Keys are Integer record types, so at most one record per type is kept.
   */
  private Hashtable entries;
  private String   label;
  private int serial;

  public SensorSlots()
  {
    entries=new Hashtable(10);
  }

  public static void write(OutputStream os,SensorSlots slots)
  {
    try
    {
      os.write((byte)slots.version);
      os.write((byte)(slots.version>>8));
      os.write((byte)(slots.version>>16));
      os.write((byte)(slots.version>>24));
      os.write((byte)slots.code);
      os.write((byte)(slots.code>>8));
      os.write((byte)(slots.code>>16));
      os.write((byte)(slots.code>>24));
      os.write((byte)slots.serial);
      os.write((byte)(slots.serial>>8));
      os.write((byte)(slots.serial>>16));
      os.write((byte)(slots.serial>>24));

      Hashtable entries=slots.entries;
      int size=entries.size();
      os.write((byte)size);
      os.write((byte)(size>>8));
      os.write((byte)(size>>16));
      os.write((byte)(size>>24));
      // Records are written in Hashtable enumeration order, which need not match insertion order;
      // read re-keys them by type, so order does not matter for a round trip.
      Enumeration e=entries.elements();
      SensorRecord entry;
      while (e.hasMoreElements())
      {
        entry=(SensorRecord)e.nextElement();
        SensorRecord.write(os,entry);
      }
    }
    catch (IOException ex)
    {
      throw sneakyThrow(ex);
    }
  }

  public static void add(SensorSlots dest,SensorRecord entry)
  {
    // A record whose type is already present replaces the existing one.
    dest.entries.put(new Integer(entry.getType()),entry);
  }

  public static  void remove(SensorSlots dest,SensorRecord entry)
  {
    // Removal goes by type only, so whatever record is stored under that type is removed, not only
    // this instance.
    dest.entries.remove(new Integer(entry.getType()));
  }

  public static SensorRecord getSlot11(SensorSlots slots)
  {
    // Returns null when no record with type 11 is present; the other fixed-slot getters behave the
    // same way for their own type.
    return (SensorRecord)slots.entries.get(new Integer(11));
  }

  public static SensorRecord getSlot5(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(5));
  }

  public static SensorRecord getSlot3(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(3));
  }

  public static SensorRecord getSlot7(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(7));
  }

  public static SensorRecord getSlot1(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(1));
  }

  public static SensorRecord getSlot6(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(6));
  }

  public static SensorRecord getSlot4(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(4));
  }

  public static SensorRecord getSlot2(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(2));
  }

  public static SensorRecord getSlot9(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(9));
  }

  public static SensorRecord getSlot8(SensorSlots slots)
  {
    return (SensorRecord)slots.entries.get(new Integer(8));
  }

  public static SensorRecord getEntry(SensorSlots slots,Integer type)
  {
    return (SensorRecord)slots.entries.get(type);
  }

  /**
   * Returns true at the first key found; an empty vector gives false, and every element must be an
   * Integer or the cast throws.
   */
  public static boolean containsAny(SensorSlots slots,Vector in)
  {
    Integer key;
    SensorRecord entry;
    int size=in.size();
    for (int i=0;i<size;i++)
    {
      key=(Integer)in.get(i);
      entry=(SensorRecord)slots.entries.get(key);
      if (entry!=null)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The version parameter selects the stream format and is passed to each SensorRecord.read; it is
   * separate from the version value read into the instance.
   */
  public static SensorSlots read(InputStream is,int version)
  {
    try
    {
      SensorSlots dest=new SensorSlots();
      dest.version=(is.read() & 0xFF) | 
                   ((is.read() & 0xFF)<<8) |
                   ((is.read() & 0xFF)<<16) |
                   ((is.read() & 0xFF)<<24);
      // serial defaults to the code value, because streams of version 1 or lower do not carry a
      // separate serial.
      dest.serial=dest.code=(is.read() & 0xFF) | 
                      ((is.read() & 0xFF)<<8) |
                      ((is.read() & 0xFF)<<16) |
                      ((is.read() & 0xFF)<<24);
      // write always emits a serial, so its output reads back correctly only with a version above
      // 1.
      if (version>1)
      {
        dest.serial=(is.read() & 0xFF) | 
                    ((is.read() & 0xFF)<<8) |
                    ((is.read() & 0xFF)<<16) |
                    ((is.read() & 0xFF)<<24);
      }
      int size=(is.read() & 0xFF) | 
               ((is.read() & 0xFF)<<8) |
               ((is.read() & 0xFF)<<16) |
               ((is.read() & 0xFF)<<24);
      LightReading  entry;
      // A zero or negative count leaves the table empty; records that share a type overwrite
      // earlier ones, so the table can end up smaller than the count.
      for (int i=0;i<size;i++)
      {
        entry=SensorRecord.read(is,version);
        dest.entries.put(new Integer(entry.getType()),entry);
      }
      return dest;
    }
    catch (IOException ex)
    {
      throw sneakyThrow(ex);
    }
  }

  public String getLabel()
  {
    return label;
  }

  public int getVersion()
  {
    return version;
  }

  public int getSerial()
  {
    return serial;
  }

  public int getCode()
  {
    return code;
  }

  public static Enumeration elements(SensorSlots slots)
  {
    return slots.entries.elements();
  }
  public static SensorRecord findEntry(SensorSlots slots,Integer key)
  {
    return (SensorRecord)slots.entries.get(key);
  }

  public void setLabel(String label)
  {
    this.label=label;
  }

  public void setVersion(int version)
  {
    this.version=version;
  }

  public void setSerial(int serial)
  {
    this.serial=serial;
  }

  public void setCode(int code)
  {
    this.code=code;
  }

  public static boolean isEmpty(SensorSlots slots)
  {
    return slots.entries.size()==0;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
