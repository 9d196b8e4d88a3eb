/*
 * Turns stored entries for a date range into ReadingsSummary objects. fetchReadings and
 * fetchCgmsReadings work out a time-of-day window from settings bit flags and load entries into
 * the shared reader. They then hand off to buildSummary, which walks each day and entry once and
 * gathers glucose bands, min and max, the sums for mean and standard deviation, optional hourly
 * interpolation, and per-day sums from slots 3, 4, 5 and 9. fetchRangeSummary and
 * fetchLatestSummary load the range themselves and summarize slot 6 pairs or the first slot 9
 * value of each day. All four fetch methods share the reader field, so calls on one instance must
 * not overlap. getStatus reports the last glucose load, and getErrorMessage returns the reader's
 * file name.
 */
package com.fennenex.lib.readings;

import android.content.Context;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.SdCardException;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.EntryLoader;

import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads readings for a date range and builds a {@link ReadingsSummary}
 * containing averages, HbA1c, standard deviation and chart data.
 */
public class ReadingsStatistics {

    /**
     * Created anew by fetchReadings and fetchCgmsReadings, reset and reused by the other two fetch
     * methods, and read by buildSummary and getErrorMessage; it stays null until the first fetch
     * call.
     */
    private EntryLoader reader;
    /**
     * Set to 0 before each load, then to the value loadRangeSimple returns, or to 3 when it throws
     * SdCardException; only fetchReadings and fetchCgmsReadings write it.
     */
    private int status;

    /**
     * Iterates over all fetched entries and computes summary values.
     *
     * @param zPrimaryGlucose When true the CGMS readings are used instead of
     *                        slot1 and no unit conversion is applied.
     * @param context The context
     */
    private ReadingsSummary buildSummary(Context context, boolean zPrimaryGlucose) {

        // Readings per glucose band, split by the thresholds AppHelpers.glucoseLimit(0), AppHelpers.glucoseLimit(2) and AppHelpers.glucoseLimit(3). They feed
        // the four time-in-range percentages.
        int[] anzahlPositions = new int[] {0, 0, 0, 0};
        // Chart series with one entry per valid primary reading, kept in the stored unit even when
        // the scalar results are converted further down.
        Vector vValues = new Vector();
        // Parallel to vValues, one version * 10000 + code key per reading, so index n of both
        // lists describes the same reading.
        Vector vTimeValues = new Vector();
        Vector vMarkerValues = new Vector();
        Vector vAuxValues = new Vector();

        // define vars to store statistical values
        int iTageMitMessung = 0;
        // Counts markers that contain a single '-' but no '--'; reported through setDashCount.
        int iTageMitFehler = 0;
        // Counts markers that contain '--'; reported through setDashDashCount.
        int iRefresh = 0;
        // Number of entries with a slot 9 value; divisor for the slot 9 average and for the weight
        // term of the variability index.
        int iAuxCount = 0;
        float fPWert = 0;
        int i = 0;
        SensorSlots oEntry;
        LightReading oReading;
        String szMessage;
        // fLastVal, iLastIndex and bLastExceeded hold the value, hour and slot 4 flag of the
        // previous valid reading. They are declared outside the day loop, so a gap can run past
        // midnight into the next day.
        float fLastVal = 0;
        int iLastIndex = 0;
        boolean bLastExceeded = false;
        float fSumDaily = 0; // summe menge täglich
        // Number of synthetic hourly values added to fSumMean; it enlarges the divisor of the mean
        // but not that of the standard deviation.
        int iInterpolated = 0;
        float fCurVal = 0;
        // fSumStd and fSumSquares take only real readings, for the standard deviation, while
        // fSumMean also takes interpolated values, for the mean.
        float fSumStd = 0;
        float fSumSquares = 0;
        float fSumMean = 0;
        float fSumMajor = 0;
        float fSumMajorAlt = 0;
        float fSumMinor = 0;
        float fSumMinorAlt = 0;
        float fSumAux = 0;
        float fAvgTotal = 0;
        // Counts days that have a slot 4 or slot 5 entry, not single entries; every slot 4/5
        // average divides by it.
        int iInjections = 0;
        float fAvgRatio = 0;

        // min max werte
        int iCountStd = 0;
        // Start values lie beyond any reading, so the first valid value replaces both; they are
        // set to 0 further down when no valid reading was seen.
        float fMinVal = 2147483647;
        float fMaxVal = -2147483648;
        float fStdDev;
        float fMean;
        float fAvg;

        // Each pass handles one day: getCount and getEntry address the entries of the day that
        // advanceDay just moved to, and the loop ends when advanceDay returns false.
        while (reader.advanceDay()) {
            int iCount = reader.getCount();
            // Per-day flags, set when any entry of the day has slot 3 data or slot 4/5 data, and
            // turned into day counts after the inner loop.
            boolean bIsInjections = false;
            boolean bIsAverages = false;

            for (i = 0; i < iCount; i++) {
                // read entry form list
                oEntry = reader.getEntry(i);

                // read primary blood glucose
                oReading = SensorSlots.getSlot1(oEntry);

                // The CGMS entry replaces slot 1 outright; an entry without one takes the else
                // branch below, where only slot 2 markers are counted.
                if (zPrimaryGlucose) {
                    oReading = SensorSlots.findEntry(oEntry, SensorInfo.getIdByName(context, "CGMS"));
                }

                // read other primary data
                LightReading oMessung2 = SensorSlots.getSlot2(oEntry);

                // handle primary blood glucose
                if (oReading != null) {

                    // messung
                    szMessage = oReading.getValue();
                    // Only a value above zero counts as a reading; with zero or less this entry
                    // adds nothing to the glucose stats, and its slot 1/2 dash markers are not
                    // checked.
                    fPWert = AppHelpers.leadingNumber(szMessage);

                    // valid value
                    if (fPWert > 0) {

                        // check if error message
                        if (oMessung2 != null) {

                            // second glucose value is error message
                            String szMessage2 = oMessung2.getValue();

                            // '--' must be tested before '-' because any string containing '--'
                            // also contains '-', so a '--' marker raises only iRefresh. Slot 2 is
                            // checked first, and slot 1 only when slot 2 has neither marker.
                            if (szMessage2.indexOf("--") > -1) {
                                iRefresh++;
                            } else if (szMessage2.indexOf("-") > -1) {
                                iTageMitFehler++;
                            } else {
                                // check first glucose value for error message

                                if (oReading.getValue().indexOf("--") > -1) {
                                    iRefresh++;
                                } else if (oReading.getValue().indexOf("-") > -1) {
                                    iTageMitFehler++;
                                }
                            }
                        } else {
                            // no second glucose value
                            // check first glucose value

                            if (oReading.getValue().indexOf("--") > -1) {
                                iRefresh++;
                            } else if (oReading.getValue().indexOf("-") > -1) {
                                iTageMitFehler++;
                            }
                        }

                        // compute in which range measure is found
                        if (fPWert < AppHelpers.glucoseLimit(0, context)) {
                            // Comparisons are strict, so a value equal to a limit lands in the
                            // next band up; exactly one band grows per valid reading.
                            anzahlPositions[0]++;
                        } else if (fPWert < AppHelpers.glucoseLimit(2, context)) {
                            anzahlPositions[1]++;
                        } else if (fPWert < AppHelpers.glucoseLimit(3, context)) {
                            anzahlPositions[2]++;
                        } else {
                            anzahlPositions[3]++;
                        }

                        // Every valid reading updates min, max, both sums and iCountStd together,
                        // so iCountStd equals the total of the four bands.
                        fMinVal = Math.min(fMinVal, fPWert);
                        fMaxVal = Math.max(fMaxVal, fPWert);
                        fSumMean += fPWert;
                        iCountStd++;
                        fSumSquares = ((fPWert * fPWert) + (fSumSquares));
                        fSumStd += fPWert;


                        // add to chart
                        vValues.add(fPWert);
                        // Key from version and the time code (hour = code / 100 below); e.g.
                        // version 5 with code 1430 gives 51430. The two parts stay apart only
                        // while code is below 10000.
                        vTimeValues.add(oEntry.getVersion() * 10000L + oEntry.getCode());

                        // interpolate?
                        if (AppSettings2.getInstance(context).isHBA1CInterpolieren()) {
                            // runden auf volle stunden
                            int iHour = oEntry.getCode() / 100;

                            // Nothing is interpolated for the first reading, or when the previous
                            // one was at hour 0, because iLastIndex 0 also means that no earlier
                            // reading exists.
                            if (iLastIndex > 0) {
                                int iCur;
                                // Crossing midnight: previous hour 22 and current hour 2 give iCur
                                // = 24 - 22 + 2 = 4, with iLastIndex moved to 0, so the gap counts
                                // as 4 hours.
                                if (iLastIndex > iHour) {
                                    // hochzählen
                                    iCur = 24 - iLastIndex + iHour;
                                    iLastIndex = 0;
                                } else {
                                    iCur = iHour;
                                }

                                // Only gaps of more than three hours are filled; e.g. hours 8 and
                                // 12 give 4 and qualify, while hours 8 and 11 give 3 and do not.
                                if (iCur - iLastIndex > 3) {
                                    // more than three hours in between. interpolate glucose values.
                                    if (fPWert < fLastVal && bLastExceeded) {
                                        // now interpolate next number of injections hours
                                        // get time of interpolation
                                        int t = iLastIndex + 1;
                                        // The falling segment after a slot 4 entry spans
                                        // getBolusDuration hours, starting right after the
                                        // previous reading; e.g. last hour 8 and duration 3 give
                                        // iEnd 12, so t runs 9, 10, 11.
                                        int iEnd = ProfileSettings.getInstance(context).getBolusDuration() + t;

                                        for (; t < iEnd; t++) {
                                            // Linear step from fLastVal towards fPWert over iEnd -
                                            // iLastIndex hours; e.g. 200 to 120 from hour 8 to
                                            // iEnd 12 gives 180, 160 and 140.
                                            fCurVal = fLastVal + ((fPWert - fLastVal) * ((float) (t - iLastIndex) / (float) (iEnd - iLastIndex)));
                                            fSumMean = fSumMean + fCurVal;
                                            iInterpolated++;
                                        }

                                        LightReading oInjektCheck = SensorSlots.getSlot4(oEntry);
                                        if (oInjektCheck != null) {
                                            AppHelpers.sumAmount(oInjektCheck.getValue());
                                        }

                                        // Moving the start to iEnd with fLastVal = fPWert means
                                        // the loop below fills any hours left up to iCur - 1 with
                                        // fPWert itself.
                                        iLastIndex = iEnd;
                                        fLastVal = fPWert;
                                    }

                                    // interpolate hours without injections
                                    for (int t = iLastIndex + 1; t <= iCur - 1; t++) {
                                        // Example: 100 at hour 8 and 160 at hour 12 add 115, 130
                                        // and 145 for hours 9 to 11, and iInterpolated grows by 3.
                                        fCurVal = fLastVal + ((fPWert - fLastVal) * ((float) (t - iLastIndex) / (float) (iCur - iLastIndex)));
                                        fSumMean = fSumMean + fCurVal;
                                        iInterpolated++;
                                    }
                                }
                            }

                            // verwendet in berechnung
                            iLastIndex = iHour;
                            // Recorded for every valid reading while interpolation is on, whether
                            // or not a gap was filled.
                            fLastVal = fPWert;


                            // check for injections
                            LightReading oInjekt = SensorSlots.getSlot4(oEntry);

                            // A nonzero slot 4 amount on this entry lets the next reading's gap
                            // use the injection segment above, but only if that reading is lower.
                            if (oInjekt != null) {
                                if (AppHelpers.sumAmount(oInjekt.getValue()) != 0) {
                                    bLastExceeded = true;
                                } else {
                                    bLastExceeded = false;
                                }
                            } else {
                                bLastExceeded = false;
                            }
                        }
                    }
                } else {
                    // handle second value
                    if (oMessung2 != null) {
                        // get message
                        szMessage = oMessung2.getValue();

                        // Without a primary reading the dash markers come from slot 2 alone, with
                        // the same '--' before '-' order.
                        if (szMessage.indexOf("--") > -1) {
                            iRefresh++;
                        } else if (szMessage.indexOf("-") > -1) {
                            iTageMitFehler++;
                        }
                    }
                }

                // handle 3rd value
                oReading = SensorSlots.getSlot3(oEntry);

                // Slot 3 amounts add up over the whole range, and the day counts toward
                // iTageMitMessung, the divisor of the daily average.
                if (oReading != null) {
                    fSumDaily += AppHelpers.sumAmount(oReading.getValue());
                    bIsInjections = true;
                }

                // handle 4th value
                oReading = SensorSlots.getSlot4(oEntry);

                if (oReading != null) {
                    // check if value is marked with '*'
                    int iIndex = oReading.getValue().indexOf('*');
                    // Entries marked with '*' go to the Alt sums and all others to the plain sums;
                    // both kinds are averaged over iInjections.
                    float fVar = AppHelpers.sumAmount(oReading.getValue());

                    // add to the sum matching the marker
                    if (iIndex > -1) {
                        fSumMajorAlt += fVar;
                    } else {
                        fSumMajor += fVar;
                    }

                    bIsAverages = true;
                }

                // handle 5th value
                oReading = SensorSlots.getSlot5(oEntry);

                if (oReading != null) {
                    // check if value is marked with '*'
                    int iIndex = oReading.getValue().indexOf('*');
                    float fVar = AppHelpers.sumAmount(oReading.getValue());

                    // add to the sum matching the marker
                    if (iIndex > -1) {
                        fSumMinorAlt += fVar;
                    } else {
                        fSumMinor += fVar;
                    }

                    bIsAverages = true;
                }

                // check weight
                oReading = SensorSlots.getSlot9(oEntry);

                // Slot 9 is read for every entry, whether or not the entry has a glucose value.
                if (oReading != null) {
                    iAuxCount++;

                    fSumAux += UnitFormatter.parseLeadingFloat(oReading.getValue());
                }
            }

            // A day counts once, however many of its entries carried the data.
            if (bIsInjections) {
                iTageMitMessung++;
            }

            if (bIsAverages) {
                iInjections++;
            }
        }

        // calculate average
        if (iCountStd > 0) {
            // Population form, (sum of squares - sum² / n) / n and then the square root; e.g. 100
            // and 200 give 50000 - 90000 / 2 = 5000, then / 2 = 2500, and the root is 50.
            fStdDev = fSumSquares;
            fStdDev -= (fSumStd * fSumStd) / iCountStd;

            // A single reading has no spread, so 0 is set directly.
            if (iCountStd > 1) {
                fStdDev = (float) Math.sqrt(fStdDev / iCountStd);
            } else {
                fStdDev = 0;
            }

            // Interpolated hours join both the sum and the divisor; e.g. readings 100 and 160 plus
            // interpolated 115, 130 and 145 give 650 / 5 = 130.
            fMean = (fSumMean / (float) (iCountStd + iInterpolated));
            // Estimated HbA1c from the mean; e.g. mean 152 gives (152 + 100) / 36 = 7.0. It uses
            // the mean from before any unit conversion below.
            fAvg = ((fMean + 100) / 36);
        } else {
            fStdDev = 0;
            fMean = 0;
            fAvg = 0;
        }

        // summe aller mengen aus slot 4 und 5
        fAvgTotal = fSumMinor + fSumMinorAlt + fSumMajor + fSumMajorAlt;

        // berechne variabilitätsindex
        if ((iInjections > 0) && (iAuxCount > 0) && fSumAux > 0) {
            // gewicht in kg: slot 9 is stored as kg x100 whatever unit the profile shows
            float fWeight = fSumAux;

            // compute vindex
            fAvgRatio = ((fAvgTotal / (float) (iInjections)) / ((fWeight / 100.0f / iAuxCount)));
        }

        // display correct values
        if (iCountStd == 0) {
            // With no valid reading, min and max are reported as 0 instead of their start values.
            fMaxVal = 0;
            fMinVal = 0;
        }

        // convert?
        if ((ProfileSettings.getInstance(context).getBloodGlucoseUnit() == 1) && (!zPrimaryGlucose)) {
            // Runs only for slot 1 data with unit setting 1; HbA1c, the chart values and the slot
            // 3/4/5/9 results keep their stored unit.
            fMaxVal = UnitFormatter.toPrimaryUnit(fMaxVal, context);
            fMinVal = UnitFormatter.toPrimaryUnit(fMinVal, context);
            fMean = UnitFormatter.toPrimaryUnit(fMean, context);
            fStdDev = UnitFormatter.toPrimaryUnit(fStdDev, context);
        }

        // Every field is set from the local totals, and each average over a day count falls back
        // to 0 when that count is 0.
        ReadingsSummary summary = new ReadingsSummary();
        summary.setDashDashCount(iRefresh);
        summary.setDashCount(iTageMitFehler);

        if (fMaxVal == -2147483648) {
            summary.setMaxValue(0);
        } else {
            summary.setMaxValue(fMaxVal);
        }

        if (fMinVal == 2147483647) {
            summary.setMinValue(0);
        } else {
            summary.setMinValue(fMinVal);
        }

        summary.setEstimatedHba1c(fAvg);
        summary.setReadingCount(iCountStd);
        summary.setStdDev(fStdDev);
        summary.setMean(fMean);

        if (iTageMitMessung > 0) {
            // Divides by the days that had slot 3 data, not by all days; e.g. 30 over 3 such days
            // in a 7-day range gives 10.
            summary.setAverageDaily(fSumDaily / iTageMitMessung);
        } else {
            summary.setAverageDaily(0);
        }

        if (iInjections > 0) {
            // Each slot 4/5 sum is divided by the number of days that had slot 4 or slot 5 data.
            summary.setAverageMajor(fSumMajor / iInjections);
        } else {
            summary.setAverageMajor(0);
        }

        if (iInjections > 0) {
            summary.setAverageMajorAlt(fSumMajorAlt / iInjections);
        } else {
            summary.setAverageMajorAlt(0);
        }

        if (iInjections > 0) {
            summary.setAverageMinor(fSumMinor / iInjections);
        } else {
            summary.setAverageMinor(0);
        }

        if (iInjections > 0) {
            summary.setAverageMinorAlt(fSumMinorAlt / iInjections);
        } else {
            summary.setAverageMinorAlt(0);
        }

        if (iInjections > 0) {
            summary.setAverageTotal(fAvgTotal / iInjections);
        } else {
            summary.setAverageTotal(0);
        }

        if (iAuxCount > 0) {
            // Raw slot 9 average, without the / 100 scaling that the variability index applies.
            summary.setAverageAux(fSumAux / iAuxCount);
        } else {
            summary.setAverageAux(0);
        }
        // Index = (slot 4/5 total per day) / (slot 9 sum / 100 / slot 9 count); e.g. 60 over 3
        // days with 14000 over 2 entries gives 20 / 70 ≈ 0.29. It stays 0 when any of the three
        // guards fails.
        summary.setVariabilityIndex(fAvgRatio);
        // The vectors are passed over as they are, not copied.
        summary.setValues(vValues);
        summary.setTimestamps(vTimeValues);
        summary.setMarkers(vMarkerValues);
        summary.setExtras(vAuxValues);

        // calculate time in range
        Vector vResult = new Vector();
        // Equals iCountStd, because every valid reading raises exactly one band.
        float fSumCount = 0;
        for (int t = 0; t < 4; t++) {
            fSumCount += anzahlPositions[t];
        }

        // With no readings there are four zero percentages, matching the constructor's default.
        if (fSumCount == 0) {
            for (int t = 0; t < 4; t++) {
                vResult.add(0);
            }
        } else {
            // After rounding, the largest band takes up the difference so that the four values add
            // up to 100; e.g. counts 1, 1, 1, 0 round to 33, 33, 33, 0, and band 0 becomes 100 -
            // 99 + 33 = 34.
            int iBiggest = -1;
            int iCountBiggest = -1;
            int iActual = 0;
            int iCounted = 0;

            // add value for each glucose range
            for (int t = 0; t < 4; t++) {
                // Percent rounded half up by adding .5 before truncating; e.g. 2 of 3 readings
                // gives 66.67 + .5, which becomes 67.
                iActual = (int) (((float) 100 / fSumCount) * anzahlPositions[t] + .5f);
                iCounted += iActual;

                // Strict '>' keeps the first band among equal maxima.
                if (iActual > iCountBiggest) {
                    iBiggest = t;
                    iCountBiggest = iActual;
                }
                vResult.add(iActual);
            }

            // erhöhte min/max um auf 100 zu kommen
            vResult.set(iBiggest, 100 - iCounted + iCountBiggest);
        }

        // add time in range
        summary.setBucketCounts(vResult);

        return summary;
    }

    /**
     * Fetches and summarizes all blood glucose readings within the requested range.
     */
    public ReadingsSummary fetchReadings(Calendar oStart, Calendar oEnd, Context context) {
        // get blutzucker werte
        Vector vRequested = new Vector();
        // Builds a fresh reader on each call, dropping what an earlier fetch loaded; the start is
        // then moved to 12:00 on its date before loading.
        reader = new EntryLoader();

        // get startdate
        int oStartDate = AppHelpers.dateOf(oStart);

        // set time to 12:00
        Calendar oStartCal = AppHelpers.calendarAt(oStartDate, 12, 0, 0);

        // selektierte messungen
        int iMinutes1 = 0;
        int iMinutes2 = 0;

        // keine grenzen?
        if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 2) != 0) {
            // Bit 2 means no time-of-day limit: -1 and 24 * 100 + 1 = 2401 bracket every time code
            // from 0 to 2400.
            iMinutes1 = -1;
            iMinutes2 = 24 * 100 + 1;
        } else {
            // wähle grenzen
            if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 4) != 0) {
                // Flags are tested from 4 up to 0x100 and the first one set wins, so with several
                // set only the lowest is used; each picks a window between two profile times.
                iMinutes1 = ProfileSettings.getInstance(context).getTimeBeforeBreakfast();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeAfterBreakfast();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 8) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeAfterBreakfast();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeBeforeLunch();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x10) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeBeforeLunch();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeAfterLunch();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x20) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeAfterLunch();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeBeforeEvening();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x40) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeBeforeEvening();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeAfterEvening();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x80) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeAfterEvening();
                iMinutes2 = ProfileSettings.getInstance(context).getNightStartTime();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x100) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getNightStartTime();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeBeforeBreakfast();
            } else {
                // nothing selected: the end stays 0 after the decrement
                iMinutes2 = 1;
            }

            // Pulls the end in by one so the window stops just before the next boundary; e.g. an
            // end time of 900 becomes 899.
            iMinutes2--;
        }

        // add only slot 1
        vRequested.add(1);

        // lade liste
        status = 0;

        try {
            // status takes the loader's return value; a SdCardException instead sets 3 and returns
            // null, so callers must check for null and read getStatus.
            status = reader.loadRangeSimple(oStartCal, oEnd, iMinutes1, iMinutes2, context);
        } catch (SdCardException e) {
            status = 3;
            return null;
        }

        // false selects slot 1 readings, with unit conversion.
        return buildSummary(context, false);
    }

    /**
     * Same window and load as fetchReadings, but the summary is built from each entry's CGMS
     * reading and no unit conversion is applied.
     */
    public ReadingsSummary fetchCgmsReadings(Calendar oStart, Calendar oEnd, Context context) {
        // get blutzucker werte
        Vector vRequested = new Vector();
        reader = new EntryLoader();

        // selektierte messungen
        int iMinutes1 = 0;
        int iMinutes2 = 0;

        // get startdate
        int oStartDate = AppHelpers.dateOf(oStart);

        // set time to 12:00
        Calendar oStartCal = AppHelpers.calendarAt(oStartDate, 12, 0, 0);

        // keine grenzen?
        if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 2) != 0) {
            iMinutes1 = -1;
            iMinutes2 = 24 * 100 + 1;
        } else {
            // wähle grenzen
            if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 4) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeBeforeBreakfast();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeAfterBreakfast();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 8) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeAfterBreakfast();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeBeforeLunch();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x10) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeBeforeLunch();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeAfterLunch();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x20) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeAfterLunch();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeBeforeEvening();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x40) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeBeforeEvening();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeAfterEvening();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x80) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getTimeAfterEvening();
                iMinutes2 = ProfileSettings.getInstance(context).getNightStartTime();
            } else if ((AppSettings2.getInstance(context).getStatistikBlutzuckerMesszeiten() & 0x100) != 0) {
                iMinutes1 = ProfileSettings.getInstance(context).getNightStartTime();
                iMinutes2 = ProfileSettings.getInstance(context).getTimeBeforeBreakfast();
            } else {
                // nothing selected: the end stays 0 after the decrement
                iMinutes2 = 1;
            }

            // Same decrement of the end bound as in fetchReadings.
            iMinutes2--;
        }

        // add only cgms
        vRequested.add(SensorInfo.getIdByName(context, "CGMS"));

        // lade liste
        status = 0;

        try {
            // On SdCardException, status becomes 3 and null is returned.
            status = reader.loadRangeSimple(oStartCal, oEnd, iMinutes1, iMinutes2, context);
        } catch (SdCardException e) {
            status = 3;
            return null;
        }

        return buildSummary(context, true);
    }

    /**
     * Returns the reader's file name; reader is null until one of the fetch methods has run, so
     * call this only after a fetch.
     */
    public String getErrorMessage() {
        return reader.getFileName();
    }

    /**
     * Reflects only the last fetchReadings or fetchCgmsReadings call; the other two fetch methods
     * leave it unchanged.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Builds a summary of the two-part values stored in slot 6.
     *
     * @param oStart         Start date
     * @param oEnd           End date
     * @param context       Context
     * @return ReadingsSummary
     */
    public ReadingsSummary fetchRangeSummary(Calendar oStart, Calendar oEnd, Context context) {
        // Unlike the glucose fetches, this reuses an existing reader after a reset.
        if (reader == null) {
            reader = new EntryLoader();
        } else {
            reader.reset();
        }

        Vector vRequested = new Vector();
        vRequested.add(9);

        try {
            reader.loadRangeSimple(oStart, oEnd, -1, -1, context);
        } catch (SdCardException oEx) {
            // On a storage failure this returns an empty summary instead of null and leaves status
            // as it was.
            return new ReadingsSummary();
        }

        Vector vValues = new Vector();
        Vector vTimeValues = new Vector();
        Vector vSecValues = new Vector();

        float fSum = 0;
        float fAverTime = 0;
        int iCount = 0;

        // Sentinels; Float.MIN_VALUE is the smallest positive float, so a maximum of 0 leaves
        // fMaxVal at Float.MIN_VALUE, and it is reported as 0 in the same way.
        float fMaxVal = Float.MIN_VALUE;
        float fMinVal = Float.MAX_VALUE;
        float fMaxSec = Float.MIN_VALUE;
        float fMinSec = Float.MAX_VALUE;

        while (reader.advanceDay()) {
            int entryCount = reader.getCount();

            for (int i = 0; i < entryCount; i++) {
                SensorSlots entry = reader.getEntry(i);
                long time = entry.getCode();
                long version = entry.getVersion();

                // A code of -1 counts as 0, so such an entry gets just version * 10000, e.g. 50000
                // for version 5.
                long combined = (version * 10000L) + (time == -1 ? 0 : time);
                if (SensorSlots.getSlot6(entry) != null) {
                    vTimeValues.add(combined);
                    String value = SensorSlots.getSlot6(entry).getValue();
                    float fMax = 0;
                    float fMin = 0;

                    // The whole value must be digits, an optional single non-digit, digits, and so
                    // on; e.g. '120/80' gives group 1 '120' and group 3 '80', while two adjacent
                    // non-digits, as in '120 / 80', fail the match.
                    Matcher matcher = Pattern.compile("^(\\d*)(\\D?)(\\d*)(\\D?)(\\d*)$").matcher(value);
                    if (matcher.find()) {
                        fMax = UnitFormatter.parseLeadingFloat(matcher.group(1));
                        vValues.add(fMax);
                        fSum += fMax;

                        fMin = UnitFormatter.parseLeadingFloat(matcher.group(3));
                        vSecValues.add(fMin);
                        fAverTime += fMin;
                    }
                    // These run whether or not the pattern matched; without a match, fMax and fMin
                    // are 0 and count toward min, max and iCount.
                    fMinVal = Math.min(fMinVal, fMax);
                    fMaxVal = Math.max(fMaxVal, fMax);
                    fMinSec = Math.min(fMinSec, fMin);
                    fMaxSec = Math.max(fMaxSec, fMin);
                    iCount++;
                }
            }
        }

        ReadingsSummary oData = new ReadingsSummary();
        oData.setReadingCount(iCount);
        // A sentinel that was never replaced is reported as 0.
        oData.setMaxValue(fMaxVal == Float.MIN_VALUE ? 0 : fMaxVal);
        oData.setMinValue(fMinVal == Float.MAX_VALUE ? 0 : fMinVal);
        oData.setMaxSecondary(fMaxSec == Float.MIN_VALUE ? 0 : fMaxSec);
        oData.setMinSecondary(fMinSec == Float.MAX_VALUE ? 0 : fMinSec);

        // First parts go to markers and second parts to extras; getValues keeps the constructor's
        // empty vector here.
        oData.setMarkers(vValues);
        oData.setExtras(vSecValues);
        oData.setTimestamps(vTimeValues);

        if (iCount > 0) {
            // Both averages are rounded; e.g. second parts 80 and 85 give 82.5, which rounds to
            // 83.
            oData.setMean(Math.round(fSum / iCount));
            fAverTime = Math.round(fAverTime / iCount);
        } else {
            fAverTime = 0;
            oData.setMean(0);
        }
        // Replaces the constructor's -1 even when nothing was found, in which case it is 0.
        oData.setAverageRange(fAverTime);

        return oData;
    }

    /**
     * Builds a summary of the first slot 9 value of each day in a date range.
     *
     * @param oStart         Start date
     * @param oEnd           End date
     * @param context       Context
     * @return ReadingsSummary
     */
    public ReadingsSummary fetchLatestSummary(Calendar oStart, Calendar oEnd, Context context) {
        // Reuses or creates the reader as fetchRangeSummary does; a storage failure again gives an
        // empty summary.
        if (reader == null) {
            reader = new EntryLoader();
        } else {
            reader.reset();
        }

        Vector vRequested = new Vector();
        vRequested.add(9);

        try {
            reader.loadRangeSimple(oStart, oEnd, -1, -1, context);
        } catch (SdCardException oEx) {
            return new ReadingsSummary();
        }

        Vector vTimeValues = new Vector();
        Vector vValues = new Vector();

        int iCount = 0;
        float fSum = 0;
        float fMaxVal = Float.MIN_VALUE;
        float fMinVal = Float.MAX_VALUE;

        while (reader.advanceDay()) {
            // Days without entries are skipped.
            if (reader.getCount() == 0) {
                continue;
            }

            SensorSlots entry = reader.getEntry(0);
            LightReading oEntry = SensorSlots.getSlot9(entry);
            // Searches forward for the day's first entry with slot 9; if none has one, entry ends
            // on the last entry and oEntry stays null.
            for (int i = 1; oEntry == null && i < reader.getCount(); i++) {
                entry = reader.getEntry(i);
                oEntry = SensorSlots.getSlot9(entry);
            }
            long version = entry.getVersion();
            // The key carries only the day's version, with no time code, giving one point per day;
            // e.g. version 5 gives 50000.
            long combined = version * 10000L;

            if (oEntry != null) {
                vTimeValues.add(combined);
                float dVal = UnitFormatter.parseLeadingFloat(oEntry.getValue());
                vValues.add(dVal);
                iCount++;
                fSum += dVal;
                fMinVal = Math.min(fMinVal, dVal);
                fMaxVal = Math.max(fMaxVal, dVal);
            }

        }

        ReadingsSummary oData = new ReadingsSummary();
        if (iCount > 0) {
            // Not rounded, unlike the mean in fetchRangeSummary.
            oData.setMean(fSum / iCount);
        } else {
            oData.setMean(0);
        }
        oData.setReadingCount(iCount);
        oData.setMaxValue(fMaxVal == Float.MIN_VALUE ? 0 : fMaxVal);
        oData.setMinValue(fMinVal == Float.MAX_VALUE ? 0 : fMinVal);
        // The values come back through getSeries as an ItemCollection, with the timestamps
        // matching them by index.
        oData.setSeriesValues(vValues);
        oData.setTimestamps(vTimeValues);

        return oData;
    }

}
