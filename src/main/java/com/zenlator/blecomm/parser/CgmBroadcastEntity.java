/*
 * Setter-only view of a Cgm broadcast record: datetime, battery, state, glucose and one nested
 * history entry.
 */
package com.zenlator.blecomm.parser;

public interface CgmBroadcastEntity {
    public abstract void _setDatetime(long datetime);

    public abstract void _setBattery(int battery);

    public abstract void _setState(int state);

    public abstract void _setGlucose(float glucose);

    /**
     * Takes a whole CgmHistoryEntity, so one broadcast carries one history record.
     */
    public abstract void _setHistory(CgmHistoryEntity cgmHistoryEntity);
}
