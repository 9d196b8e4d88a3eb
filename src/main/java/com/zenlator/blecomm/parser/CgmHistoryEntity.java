/*
 * Setter-only view of one Cgm history record, with datetime held as a long, unlike the String
 * datetime of pump records.
 */
package com.zenlator.blecomm.parser;

public interface CgmHistoryEntity {
    public abstract void _setEventIndex(int eventIndex);

    public abstract void _setDatetime(long datetime);

    public abstract void _setSensorIndex(int sensorIndex);

    public abstract void _setEventType(int eventType);

    /**
     * Takes an array, so one record can carry several raw values.
     */
    public abstract void _setRawValue(float[] rawValueList);

    public abstract void _setEventValue(float eventValue);
}
