/*
 * Pairs a number and a label that are read from and written to a stream, number first, and adds a
 * counter that exists only in memory.
 */
package com.fennenex.lib.measurement;

import androidx.core.app.AppHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LabeledCounter
{
  private String label;
  /**
   * count is never serialized; it starts at zero on every instance, including ones produced by
   * read, and only increment changes it.
   */
  private int    count=0;
  private int    number;

  public LabeledCounter()
  {
  }

  public static LabeledCounter read(InputStream is,int version) throws IOException
  {
    LabeledCounter dest=new LabeledCounter();
    // For version 2 or later nothing is read, which leaves number at zero and label null.
    if (version<2)
    {
      dest.number=AppHelpers.readInt(is);
      dest.label=AppHelpers.readString(is);
    }
    return dest;
  }

  public static void write(OutputStream os,LabeledCounter src) throws IOException
  {
    AppHelpers.writeInt(os,src.number);
    AppHelpers.writeString(os,src.label);
  }

  public int getNumber()
  {
    return number;
  }

  public int getCount()
  {
    return count;
  }

  public String getLabel()
  {
    return label;
  }

  public void increment()
  {
    count++;
  }

  public void setNumber(int number)
  {
    this.number=number;
  }

  public void setLabel(String label)
  {
    this.label=label;
  }
}
