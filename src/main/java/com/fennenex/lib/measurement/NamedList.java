/*
 * Keeps a name and an ordered list of KeyValue entries, and serializes them as a count, then the
 * name, then each entry in list order.
 */
package com.fennenex.lib.measurement;

import androidx.core.app.AppHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class NamedList
{
  private Vector entries;
  private String name;

  public NamedList()
  {
    entries=new Vector();
  }

  public static NamedList read(InputStream is,int version) throws IOException
  {
    NamedList nameList=new NamedList();
    // The count comes before the name in the stream; a zero or negative count yields an empty
    // list.
    int count=AppHelpers.readInt(is);
    nameList.name=AppHelpers.readString(is);
    KeyValue entry;
    for (int i=0;i<count;i++)
    {
      // For version 2 or later KeyValue.read consumes nothing, so the list still gets count
      // entries, each with a null key and value.
      entry=KeyValue.read(is,version);
      nameList.entries.add(entry);
    }
    return nameList;
  }

  public static void write(OutputStream os,NamedList lst) throws IOException
  {
    AppHelpers.writeInt(os,lst.getCount());
    AppHelpers.writeString(os,lst.name);
    for (int i=0;i<lst.getCount();i++)
    {
      KeyValue.write(os,lst.getEntry(i));
    }
  }

  public void addEntry(KeyValue entry)
  {
    entries.add(entry);
  }

  public KeyValue getEntry(int index)
  {
    return (KeyValue)entries.elementAt(index);
  }

  public String getName()
  {
    return name;
  }

  public int getCount()
  {
    return entries.size();
  }

  public void setName(String name)
  {
    this.name=name;
  }
}
