/*
 * Mutable holder that the statistics code fills through setters and callers read through matching
 * getters; it computes nothing itself. Setters and getters pass Vector and Calendar references
 * straight through, so a change made through a returned Vector changes the summary's contents. The
 * constructor provides four zero bucket counts, empty value and timestamp vectors, and -1 for the
 * secondary min/max and the average range, so those three read -1 until a setter replaces them.
 */
package com.fennenex.lib.readings;

import com.fennenex.lib.obj.ItemCollection;

import java.util.Calendar;
import java.util.Vector;

/**
 * Holds all summary data gathered for a blood glucose or CGMS chart,
 * including averages, HbA1c, standard deviation and bucket counts.
 */
public class ReadingsSummary {
    /**
     * Glucose chart values; when filled by buildSummary they match vTime index by index.
     */
    private Vector values;
    /**
     * The dash counts hold the '-' and '--' marker tallies from buildSummary; iReadingCount is the
     * number of values summarized.
     */
    private int iReadingCount, iDashDashCount, iDashCount;
    /**
     * Set only through setSeriesValues and null until then.
     */
    private ItemCollection oEntries;
    private float fEstA1C;

    // min max werte
    private float fMinVal, fMaxVal, fMinSec, fMaxSec, fAVGRange;

    // statitikwerte
    private float fStdDev, fMean, fAVGFast, fAVGAND, fAVGSLEEV, fAVOG, fAVRG, fManual, fVIndex;

    // datumsgrenze
    private Calendar oFirstDate, oLastDate;

    // eigene werte
    private Vector vMarkers;
    private Vector vAux;
    private Vector vTime;

    // anzahlen für time-in-range
    private Vector vInRange;

    private float fTotalSum;

    /**
     * Defaults give four zero buckets, so getBucketCounts has four entries until replaced, plus
     * empty values and timestamps; markers, extras and series stay null.
     */
    public ReadingsSummary() {
        vInRange = new Vector();
        vInRange.add(0);
        vInRange.add(0);
        vInRange.add(0);
        vInRange.add(0);

        values = new Vector();
        vTime = new Vector();

        // -1 marks the secondary min/max and the average range as not set; buildSummary leaves
        // these three at -1.
        fMinSec = -1;
        fMaxSec = -1;
        fAVGRange = -1;
    }

    public Vector getValues() {
        return values;
    }

    public void setDashCount(int dashCount) {
        this.iDashCount = dashCount;
    }

    public void setDashDashCount(int dashDashCount) {
        this.iDashDashCount = dashDashCount;
    }

    public void setReadingCount(int readingCount) {
        this.iReadingCount = readingCount;
    }

    public void setExtras(Vector extras) {
        this.vAux = extras;
    }

    public void setMarkers(Vector markers) {
        this.vMarkers = markers;
    }

    /**
     * Wraps the given Vector in a new ItemCollection by assigning its items field, so the
     * collection shares the caller's Vector.
     */
    public void setSeriesValues(Vector series) {
        ItemCollection collection = new ItemCollection();
        collection.items = series;
        this.oEntries = collection;
    }

    public void setEstimatedHba1c(float fEstA1C) {
        this.fEstA1C = fEstA1C;
    }

    public void setMinValue(float minValue) {
        this.fMinVal = minValue;
    }

    public void setMaxSecondary(float fMaxSec) {
        this.fMaxSec = fMaxSec;
    }

    public void setAverageMinor(float fAVGSLEEV) {
        this.fAVGSLEEV = fAVGSLEEV;
    }

    public void setAverageMinorAlt(float fAVGAND) {
        this.fAVGAND = fAVGAND;
    }

    public void setAverageMajor(float fAVOG) {
        this.fAVOG = fAVOG;
    }

    public void setAverageMajorAlt(float fAVGFast) {
        this.fAVGFast = fAVGFast;
    }

    public void setAverageDaily(float fManual) {
        this.fManual = fManual;
    }

    public void setVariabilityIndex(float fVIndex) {
        this.fVIndex = fVIndex;
    }

    public void setMean(float fMean) {
        this.fMean = fMean;
    }

    public void setAverageAux(float fAVRG) {
        this.fAVRG = fAVRG;
    }

    public void setMaxValue(float fMaxVal) {
        this.fMaxVal = fMaxVal;
    }

    public void setMinSecondary(float fMinSec) {
        this.fMinSec = fMinSec;
    }

    public void setStdDev(float fStdDev) {
        this.fStdDev = fStdDev;
    }

    public void setStartDate(Calendar oFirstDate) {
        this.oFirstDate = oFirstDate;
    }

    public void setEndDate(Calendar oLastDate) {
        this.oLastDate = oLastDate;
    }

    /**
     * Replaces the reference, dropping the four-entry default; buildSummary passes four entries in
     * both of its branches.
     */
    public void setBucketCounts(Vector vInRange) {
        this.vInRange = vInRange;
    }

    public void setAverageTotal(float fTotalSum) {
        this.fTotalSum = fTotalSum;
    }

    public int getDashCount() {
        return iDashCount;
    }

    /**
     * Stored by reference; the fetch methods in ReadingsStatistics build it so that it matches,
     * index by index, the value vector they pass alongside.
     */
    public void setTimestamps(Vector vTime) {
        this.vTime = vTime;
    }

    public int getDashDashCount() {
        return iDashDashCount;
    }

    public void setValues(Vector values) {
        this.values = values;
    }

    public int getReadingCount() {
        return iReadingCount;
    }

    public Vector getExtras() {
        return vAux;
    }

    /**
     * Null until setMarkers is called, since the constructor does not create it.
     */
    public Vector getMarkers() {
        return vMarkers;
    }

    /**
     * Null unless setSeriesValues has been called.
     */
    public ItemCollection getSeries() {
        return oEntries;
    }

    public float getEstimatedHba1c() {
        return fEstA1C;
    }

    public float getMinValue() {
        return fMinVal;
    }

    public float getMaxSecondary() {
        return fMaxSec;
    }

    public float getAverageMinor() {
        return fAVGSLEEV;
    }

    public float getAverageMinorAlt() {
        return fAVGAND;
    }

    public float getAverageMajor() {
        return fAVOG;
    }

    public float getAverageMajorAlt() {
        return fAVGFast;
    }

    public float getAverageDaily() {
        return fManual;
    }

    public float getVariabilityIndex() {
        return fVIndex;
    }

    public float getMean() {
        return fMean;
    }

    /**
     * Reads -1 until setAverageRange is called.
     */
    public float getAverageRange() {
        return fAVGRange;
    }

    public float getAverageAux() {
        return fAVRG;
    }

    public float getMaxValue() {
        return fMaxVal;
    }

    public float getMinSecondary() {
        return fMinSec;
    }

    public float getStdDev() {
        return fStdDev;
    }

    public Calendar getStartDate() {
        return oFirstDate;
    }

    public Calendar getEndDate() {
        return oLastDate;
    }

    public Vector getBucketCounts() {
        return vInRange;
    }

    public float getAverageTotal() {
        return fTotalSum;
    }

    public Vector getTimestamps() {
        return vTime;
    }

    public void setAverageRange(float fAVGRange) {
        this.fAVGRange = fAVGRange;
    }
}
