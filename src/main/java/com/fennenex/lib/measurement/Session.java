/*
 * Tracks the readings of one session keyed by type and links them to a SensorSlots instance, with
 * a dirty flag that add and setCode raise. protocolVersion defaults to "006" and enabled defaults
 * to true.
 */
package com.fennenex.lib.measurement;

import java.util.Hashtable;

public class Session
{
  private int code;
  private Hashtable entries;
  private boolean dirty;
  private SensorSlots slots;
  private String  protocolVersion;
  private boolean enabled=true;

  public void add(LightReading data)
  {
    // A reading with an existing type replaces the previous one; dirty is set either way.
    entries.put(new Integer(data.type),data);
    dirty=true;
  }

  public Session(SensorSlots slots)
  {
    this.slots=slots;
    dirty=false;
    entries=new Hashtable(5);
    protocolVersion="006";
  }

  public Hashtable getEntries()
  {
    return entries;
  }

  public String getProtocolVersion()
  {
    return protocolVersion;
  }

  public SensorSlots getSlots()
  {
    return slots;
  }

  public int getCode()
  {
    return code;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled=enabled;
  }

  public void setProtocolVersion(String protocolVersion)
  {
    this.protocolVersion=protocolVersion;
  }

  public void setCode(int code)
  {
    this.code=code;
    // dirty is set only when slots exist and the new code differs from the slots' code; nothing
    // here clears it.
    if (this.slots!=null)
    {
      if (code!=this.slots.getCode())
      {
        dirty=true;
      }
    }
  }
}
