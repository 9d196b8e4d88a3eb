/*
 * Describes one sensor column: identifiers, name, unit, description, data type, value range, scale
 * and offset, a format string and optional string tags. read and write move these fields in one
 * fixed order through AppHelpers. getIdByName looks a sensor up by name among the records held by
 * ColumnRepository. Tags stay null until one is added or read.
 */
package com.fennenex.lib.measurement;

import android.content.Context;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.storage.ColumnRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SensorInfo
{
  private float maxValue;
  private float minValue;
  private String format;
  private int id;
  private int dataType;
  private String description;
  private String unit;
  private int kind;
  private String name;
  private Vector tags;
  private float scale;
  private float offset;

  public SensorInfo()
  {
  }

  public static SensorInfo read(InputStream is,int version) throws IOException
  {
    SensorInfo dest=new SensorInfo();
    // Only streams below version 2 carry this record; for later versions nothing is consumed and
    // every field keeps its default of zero or null.
    if (version<2)
    {
      dest.kind=AppHelpers.readInt(is);
      dest.id=AppHelpers.readInt(is);
      dest.name=AppHelpers.readString(is);
      dest.unit=AppHelpers.readString(is);
      dest.description=AppHelpers.readString(is);
      dest.dataType=AppHelpers.readInt(is);
      // Each float is stored as its raw IEEE 754 bit pattern in an int, so Float.intBitsToFloat
      // restores the exact value.
      dest.minValue=Float.intBitsToFloat(AppHelpers.readInt(is));
      dest.maxValue=Float.intBitsToFloat(AppHelpers.readInt(is));
      dest.scale=Float.intBitsToFloat(AppHelpers.readInt(is));
      dest.offset=Float.intBitsToFloat(AppHelpers.readInt(is));
      dest.format=AppHelpers.readString(is);
      int size=AppHelpers.readInt(is);
      // A negative tag count is rejected with an IOException; zero is valid and reads no tags.
      if (size<0)
      {
        throw new IOException("Invalid tag count: "+size);
      }
      Vector tags=new Vector();
      for (int i=0;i<size;i++)
      {
        tags.add(AppHelpers.readString(is));
      }
      // An empty tag list is stored as null, the same state that addTag and write treat as having
      // no tags, so a record without tags round-trips with tags null.
      dest.tags=tags.size()==0?null:tags;
    }
    return dest;
  }

  public static void write(OutputStream os,SensorInfo src) throws IOException
  {
    AppHelpers.writeInt(os,src.kind);
    AppHelpers.writeInt(os,src.id);
    AppHelpers.writeString(os,src.name);
    AppHelpers.writeString(os,src.unit);
    AppHelpers.writeString(os,src.description);
    AppHelpers.writeInt(os,src.dataType);
    AppHelpers.writeFloat(os,src.minValue);
    AppHelpers.writeFloat(os,src.maxValue);
    AppHelpers.writeFloat(os,src.scale);
    AppHelpers.writeFloat(os,src.offset);
    AppHelpers.writeString(os,src.format);
    Vector v=src.tags;
    // Null tags are written as a count of zero, which read turns back into null.
    if (v==null)
    {
      AppHelpers.writeInt(os,0);
    }
    else
    {
      final int size=v.size();
      AppHelpers.writeInt(os,size);
      for (String tag : (Vector<String>)v)
      {
        AppHelpers.writeString(os,tag);
      }
    }
  }

  public void addTag(String str)
  {
    // The tag vector is created on first use, so getTags returns null until a tag has been added.
    if (this.tags==null)
    {
      this.tags=new Vector();
    }
    this.tags.add(str);
  }

  public int getKind()
  {
    return kind;
  }

  public float getMaxValue()
  {
    return maxValue;
  }

  public float getMinValue()
  {
    return minValue;
  }

  public String getUnit()
  {
    return unit;
  }

  public Vector getTags()
  {
    return tags;
  }

  public String getName()
  {
    return name;
  }

  public void setFormat(String format)
  {
    this.format=format;
  }

  public void setDataType(int dataType)
  {
    this.dataType=dataType;
  }

  public void setKind(int kind)
  {
    this.kind=kind;
  }

  public void setDescription(String description)
  {
    this.description=description;
  }

  public void setMaxValue(float maxValue)
  {
    this.maxValue=maxValue;
  }

  public void setMinValue(float minValue)
  {
    this.minValue=minValue;
  }

  public void setUnit(String unit)
  {
    this.unit=unit;
  }

  public void setName(String name)
  {
    this.name=name;
  }

  public static int getIdByName(Context context,String langName)
  {
    // Scans every record from the ColumnRepository instance without stopping at a match, so when
    // several share langName the last one's id wins; returns 0 when none match.
    int id=0;
    ColumnRepository  reg=ColumnRepository.getInstance(context);
    SensorInfo info;
    for (SensorInfo nfo : (Vector<SensorInfo>)reg.getRecords())
    {
      info=nfo;
      if (info.name.equals(langName))
      {
        id=info.id;
      }
    }
    return id;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id=id;
  }

  public void setOffset(float offset)
  {
    this.offset=offset;
  }

  public void setScale(float scale)
  {
    this.scale=scale;
  }
}
