/*
 * Builds a trend report by loading two back-to-back periods, each AppHelpers.trendDays days long,
 * and walking them day by day. Sums, squares, valid-reading counts and postprandial rises are
 * gathered while the preceding period is walked. When the loop reaches the first day of the
 * current period they are frozen into the last* values, reset, and gathered again. Frequency,
 * estimated HbA1c, standard deviation and postprandial rise are each graded 0..3 against three
 * configured thresholds, then compared with the preceding period to give a trend level and a
 * localized text in StatsReport. getStatus and getErrorMessage report the outcome of the last
 * load.
 */
package com.fennenex.lib.stats;

import android.content.Context;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.SdCardException;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.EntryLoader;
import com.fennenex.lib.text.Localizer;

import com.fennenex.lib.BleUtils;

import java.util.Calendar;
import java.util.Vector;

/**
 * The readings statistics are computed.
 * 
 * The values of the current period are compared with the values of the
 * preceding period of the same length.
 * 
 */
public class StatsCalculator {
    /**
     * Loader created anew by each buildReport call; it stays null until the first call.
     */
    private EntryLoader dataSource;
    /**
     * Set to the return value of loadRangeSimple, or to 3 when that call throws SdCardException;
     * StatsManager reads any non-zero value as an error.
     */
    private int lastErrorCode;

    /**
     * Constructs a new object.
     */
    public StatsCalculator() {
    }

    /**
     * Loads the readings, computes and returns a statistics report.
     * 
     * @return statistics report or <code>null</code> if the data could not be loaded
     */
    public StatsReport buildReport(Context context) {
        // Loads two back-to-back periods of AppHelpers.trendDays(context) days each, ending at 23:59:59 yesterday,
        // and rates the later period against the earlier one. Returns null with status 3 if the
        // storage cannot be read.
        int from;
        int to;

        // load data from database: two periods up to the end of yesterday
        dataSource = new EntryLoader();
        Calendar nDays = Calendar.getInstance();
        // The long literals make the product long: with 14 trend days, 14*2*24*3600*1000 =
        // 2,419,200,000 ms, more than an int can hold.
        nDays.setTimeInMillis(nDays.getTimeInMillis() - AppHelpers.trendDays(context) * 2 * 24l * 3600l * 1000l);
        // n is rebuilt at hour, minute and second 0 of the date 2*trendDays days back, the first
        // day that is loaded.
        Calendar n = AppHelpers.calendarAt(
                AppHelpers.dateOf(nDays), 0,
                0, 0);
        Calendar m2 = Calendar.getInstance();
        m2.setTimeInMillis(System.currentTimeMillis() - 24l * 3600l * 1000l);
        // m2 is taken one day before now and set to 23:59:59 of that date, so readings from today
        // are left out.
        m2 = AppHelpers.calendarAt(AppHelpers.dateOf(m2), 23, 59, 59);

        // time window of the day that is evaluated
        if ((AppSettings2.getInstance(context).getTrendMesszeiten() & 2) != 0) {
            // The bits are tested as 2, 4, 8, then 0x10, so when several are set the first match
            // wins; bit 2 gives fixed bounds while the others take them from ProfileSettings.
            from = -1;
            to = 2401;
        } else if ((AppSettings2.getInstance(context).getTrendMesszeiten() & 4) != 0) {
            // Each window ends one unit before the next profile time, so neighbouring windows do
            // not share their boundary value.
            from = ProfileSettings.getInstance(context).getTimeAfterBreakfast();
            to = ProfileSettings.getInstance(context).getTimeBeforeLunch() - 1;
        } else if ((AppSettings2.getInstance(context).getTrendMesszeiten() & 8) != 0) {
            from = ProfileSettings.getInstance(context).getTimeBeforeLunch();
            to = ProfileSettings.getInstance(context).getTimeBeforeEvening() - 1;
        } else if ((AppSettings2.getInstance(context).getTrendMesszeiten() & 0x10) != 0) {
            from=ProfileSettings.getInstance(context).getTimeBeforeEvening();
            to=ProfileSettings.getInstance(context).getNightStartTime()-1;
        } else {
            from = 0;
            to = 0;
        }

        Vector<Integer> allowedIds = new Vector<Integer>();
        allowedIds.add(Integer.valueOf(1));
        allowedIds.add(Integer.valueOf(4));
        allowedIds.add(Integer.valueOf(3));

        lastErrorCode = 0;
        try {
            lastErrorCode = dataSource.loadRangeSimple(n, m2, from, to, context);
        } catch (SdCardException sdCard) {
            lastErrorCode = 3;
            return null;
        }
        EntryLoader m = dataSource;

        // One row of three thresholds per measure: row 0 frequency, 1 HbA1c, 2 standard deviation,
        // 3 postprandial rise; column 0 is the bound of the best grade.
        float[][] trendPatterns = new float[4][3];
        // Fresh report whose defaults (levels 4, trends 3) are overwritten section by section
        // below.
        StatsReport report = new StatsReport();
        
        // copy from settings to the trend class
        trendPatterns[0][0] = AppSettings2.getInstance(context).getTrendMesshaeufigkeitSehrGut();
        trendPatterns[0][1] = AppSettings2.getInstance(context).getTrendMesshaeufigkeitGut();
        trendPatterns[0][2] = AppSettings2.getInstance(context).getTrendMesshaeufigkeitBefriedigend();

        trendPatterns[1][0] = AppSettings2.getInstance(context).getTrendHbA1CSehrGut();
        trendPatterns[1][1] = AppSettings2.getInstance(context).getTrendHbA1CGut();
        trendPatterns[1][2] = AppSettings2.getInstance(context).getTrendHbA1CBefriedigend();

        trendPatterns[2][0] = AppSettings2.getInstance(context).getTrendStandardabweichungSehrGut();
        trendPatterns[2][1] = AppSettings2.getInstance(context).getTrendStandardabweichungGut();
        trendPatterns[2][2] = AppSettings2.getInstance(context).getTrendStandardabweichungBefriedigend();

        trendPatterns[3][0] = AppSettings2.getInstance(context).getTrendPPLageSehrGut();
        trendPatterns[3][1] = AppSettings2.getInstance(context).getTrendPPLageGut();
        trendPatterns[3][2] = AppSettings2.getInstance(context).getTrendPPLageBefriedigend();

        // Bounds, in minutes, of the gap after a start reading within which a later reading counts
        // as postprandial; compared with dmeSea below.
        int ppSeaMin = AppSettings2.getInstance(context).getPpSeaMin();
        int ppSeaMax = AppSettings2.getInstance(context).getPpSeaMax();

        // Period length in days, also the divisor of the readings-per-day rate.
        int n4 = AppHelpers.trendDays(context);

        // first day of the current period
        Calendar nPast = Calendar.getInstance();
        // nPast becomes 00:00 of the date trendDays days back; reaching it in the loop marks the
        // switch between periods. With 7 trend days the load spans 14 days and the first 7 feed
        // the last* values.
        nPast.setTimeInMillis(nPast.getTimeInMillis() - n4 * 24l * 3600l * 1000l);
        nPast = AppHelpers.calendarAt(AppHelpers.dateOf(
                nPast), 0,
                0, 0);

        // loop through the loaded data day by day
        Calendar m4 = Calendar.getInstance();
        // m4 stays in step with the loader's day: it starts at n and gains 24 hours per pass.
        m4.setTimeInMillis(n.getTimeInMillis());

        // These accumulators hold the preceding period until the switch below and the current
        // period afterwards.
        int ppCount = 0;
        int countValue = 0;
        int validCount = 0;
        int daysWithValues = 0;
        float sum = 0.0f;
        float sumSquares = 0.0f;
        float hbA1CSum = 0.0f;
        float ppSum = 0.0f;

        // values of the preceding period
        float lastHbA1C = 0.0f;
        // Reading value of the open postprandial start; bzPPSea holds its time and foundSea
        // whether one is open. These three are not reset at the period switch, so a start may be
        // paired across it.
        float locSeaValue = 0.0f;
        float lastSea = 0.0f;
        // The last* values stay 0 when the loop never reaches nPast or the preceding period had no
        // readings; the comparisons below then all report trend 3.
        float lastRate = 0.0f;
        float lastDev = 0.0f;

        boolean foundSea = false;
        int bzPPSea = 0;
        int lastPPCount = 0;

        // The loader is walked one day per pass; getCount and getEntry are read for the day it now
        // stands on.
        while (m.advanceDay()) {
            // Both calendars are turned into whole days since the epoch, so only the date decides
            // the match; 0 to 86,399 seconds all give day 0.
            int currentDay = (int) (m4.getTime().getTime() / 1000L) / 86400;
            int pastDay = (int) (nPast.getTime().getTime() / 1000L) / 86400;

            if (currentDay == pastDay) {
                // the current period starts: keep the values of the preceding period
                if (countValue > 0) {
                    float valueCount = countValue;
                    // Sum of squared deviations as Σx² − (Σx)²/n: readings 100 and 140 give 29600
                    // − 240²/2 = 800, so the deviation is sqrt(800/2) = 20.
                    float deviationSquares = sumSquares - sum * sum / valueCount;
                    // With a single reading lastDev keeps its earlier value.
                    if (countValue > 1) {
                        lastDev = (float) Math.sqrt(deviationSquares / valueCount);
                    }
                    // The mean is rounded to a whole number, then (mean + 100) / 36 is taken: a
                    // mean of 152 gives 252/36 = 7.0.
                    lastHbA1C = ((int) (hbA1CSum / valueCount + 0.5f) + 100.0f) / 36.0f;
                    // Readings per day over the whole period: 21 valid readings in 7 days give
                    // 3.0; if no day held a reading the old value is kept.
                    lastRate = daysWithValues > 0 ? (float) validCount / n4 : lastRate;
                }
                if (ppCount > 0) {
                    // Average rise of the preceding period; with no pairs it stays 0.
                    lastSea = ppSum / ppCount;
                }

                // Reset so the same loop gathers the current period from here on.
                validCount = 0;
                countValue = 0;
                daysWithValues = 0;
                sum = 0.0f;
                sumSquares = 0.0f;
                hbA1CSum = 0.0f;
                ppSum = 0.0f;
                // lastPPCount takes the preceding count even when it is 0, which later blocks the
                // rise trend.
                lastPPCount = ppCount;
                ppCount = 0;
            }

            int count = m.getCount();
            boolean dayHasValue = false;
            for (int index = 0; index < count; index++) {
                SensorSlots location = m.getEntry(index);
                LightReading valSens = SensorSlots.getSlot1(location);
                // Only entries with a getSlot1 reading are counted; entries holding just a record
                // serve the neighbour search below.
                if (valSens != null) {
                    SensorRecord locId1Sensor = SensorSlots.getSlot3(location);
                    int dmeId = location.getCode();
                    // The value comes from the reading text via AppHelpers.leadingNumber; only
                    // values above 0 are counted further down.
                    float bzSensorValue = AppHelpers.leadingNumber(valSens.getValue());

                    // With no record in the same entry, a record in a nearby entry of the same
                    // version is accepted; later entries are tried first, earlier ones only if
                    // that fails.
                    if (locId1Sensor == null) {
                        // look for a record without reading up to 5 minutes later
                        if (index >= count) {
                            break;
                        }
                        int locVersion = location.getVersion();
                        int r = index;
                        // The scan starts at the current entry and moves forward, stopping once a
                        // code passes dmeId shifted by 5 or the version changes.
                        for (; location.getCode() <= AppHelpers.shiftTime(dmeId, 5) && locVersion == location.getVersion();
                                location = m.getEntry(r)) {
                            // Only an entry with a record and no reading of its own is taken, so
                            // the record of another reading is not borrowed.
                            if (SensorSlots.getSlot3(location) != null && SensorSlots.getSlot1(location) == null
                                    && location.getCode() <= AppHelpers.shiftTime(dmeId, 5)) {
                                locId1Sensor = SensorSlots.getSlot3(location);
                                break;
                            }
                            r++;
                        }
                    }
                    if (locId1Sensor == null) {
                        // look for a record without reading up to 5 minutes earlier
                        if (index >= count) {
                            break;
                        }
                        SensorSlots previous = m.getEntry(index);
                        int locVersion = previous.getVersion();
                        int r = index;
                        // Mirror of the forward scan: walks backward while codes stay at or after
                        // dmeId shifted by -5 and the version matches.
                        for (; previous.getCode() >= AppHelpers.shiftTime(dmeId, -5) && locVersion == previous.getVersion();
                                previous = m.getEntry(r)) {
                            if (SensorSlots.getSlot3(previous) != null && SensorSlots.getSlot1(previous) == null
                                    && previous.getCode() >= AppHelpers.shiftTime(dmeId, -5)) {
                                locId1Sensor = SensorSlots.getSlot3(previous);
                                break;
                            }
                            r--;
                        }
                    }

                    if (bzSensorValue > 0.0f)
                    {
                        // An open start is checked before the current reading may open a new one,
                        // so one reading can close a comparison and start the next.
                        if (foundSea)
                        {
                            int later;
                            int earlier;
                            // The two hhmm times are ordered so the minute difference below is not
                            // negative.
                            if (dmeId < bzPPSea)
                            {
                                later = bzPPSea;
                                earlier = dmeId;
                            }
                            else
                            {
                                earlier = bzPPSea;
                                later = dmeId;
                            }

                            int earlierHour = earlier / 100;
                            int earlierMinute = earlier % 100;
                            int laterHour = later / 100;
                            int laterMinute = later % 100;

                            // difference in minutes between the two times (hhmm)
                            int dmeSea;
                            if (earlierHour == laterHour)
                            {
                                dmeSea = laterMinute - earlierMinute;
                            }
                            else
                            {
                                // Across hours: 1150 to 1310 gives hours 13−11−1 = 1 and minutes
                                // 60−50+10 = 20, so 80 minutes; 1120 to 1240 gives hours 0 and
                                // minutes 80, carried to 1 hour 20, also 80 minutes.
                                int hours = laterHour - earlierHour - 1;
                                int minutes = 60 - earlierMinute + laterMinute;
                                if (minutes >= 60)
                                {
                                    hours++;
                                    minutes -= 60;
                                }
                                dmeSea = hours * 60 + minutes;
                            }

                            // postprandial reading within the configured interval
                            if ((dmeSea >= ppSeaMin) && (dmeSea <= ppSeaMax))
                            {
                                ppCount++;
                                // The rise is the current value minus the start value, so ppSum
                                // can be negative when readings fell.
                                ppSum = bzSensorValue - locSeaValue + ppSum;
                                foundSea = false;
                            }
                            // A gap shorter than ppSeaMin keeps the start open for a later
                            // reading; a gap beyond ppSeaMax drops it uncounted.
                            if (dmeSea > ppSeaMax)
                            {
                                foundSea = false;
                            }
                        }

                        // a reading with a record in the target range starts a new postprandial comparison
                        if (bzSensorValue > 0.0f && locId1Sensor != null && AppHelpers.glucoseLimit(3, context) > bzSensorValue
                                && bzSensorValue >= ProfileSettings.getInstance(context).getBloodGlucoseTargetMin()) {
                            // A new start replaces any open one, even one still waiting for
                            // ppSeaMin.
                            bzPPSea = dmeId;
                            locSeaValue = bzSensorValue;
                            foundSea = true;
                        }

                        // Every counted reading adds to the mean and deviation sums, whether or
                        // not it has a record.
                        hbA1CSum += bzSensorValue;
                        countValue++;
                        sumSquares = bzSensorValue * bzSensorValue + sumSquares;
                        sum += bzSensorValue;

                        // validCount, the base of the rate, leaves out readings whose text is "-"
                        // or "--", while the sums above still include them.
                        if (!valSens.getValue().equals("-") && !valSens.getValue().equals("--")) {
                            validCount++;
                        }

                        dayHasValue = true;
                    }
                }
            }

            // daysWithValues only gates the rate: the divisor is n4, not the number of days that
            // held readings.
            if (dayHasValue)
            {
               daysWithValues++;
            }

            m4.setTimeInMillis(m4.getTimeInMillis() + 24l * 3600l * 1000l);
        }

        // values of the current period
        float hbA1C;
        float stdev;
        float validRate;
        // Current-period figures use the same formulas as the preceding period; with no readings
        // all three are 0.
        if (countValue > 0)
        {
            float valueCount = countValue;
            float deviationSquares = sumSquares - sum * sum / valueCount;
            if (countValue > 1)
            {
                stdev = (float) Math.sqrt(deviationSquares / valueCount);
            }
            else
            {
                stdev = 0.0f;
            }
            hbA1C = ((int) (hbA1CSum / valueCount + 0.5f) + 100.0f) / 36.0f;
            if (daysWithValues > 0)
            {
                validRate = (float) validCount / n4;
            }
            else
            {
                validRate = 0.0f;
            }
        }
        else
        {
            hbA1C = 0.0f;
            stdev = 0.0f;
            validRate = 0.0f;
        }

        // Average rise per postprandial pair; 0 when no pair was found.
        float factorPPSea;
        if (ppCount > 0)
        {
            factorPPSea = ppSum / ppCount;
        }
        else
        {
            factorPPSea = 0.0f;
        }

      // measurement frequency
      int validRate2 = (int) (validRate + 0.5f);
      int r9;
      // Frequency is graded on the rate rounded to a whole number, higher being better: with
      // thresholds 4, 3, 2 a rate of 3.4 rounds to 3, fails > 4, meets ≥ 3 and gets level 1.
      if (validRate2 > trendPatterns[0][0])
      {
        r9= 0;
      }
      else if (validRate2 >= trendPatterns[0][1])
      {
        r9= 1;
      }
      else if (validRate2 >= trendPatterns[0][2])
      {
        r9= 2;
      }
      else
      {
        r9= 3;
      }

      String q;
      if ((int) ((double) lastRate + 0.5) > 0 && validRate2 > 0)
      {
        // Both rates must be at least 0.5 per day to be compared; within 0.4 of each other counts
        // as steady (trend 1), a higher current rate as trend 0. In every section keys 179, 180
        // and 181 serve trends 1, 0 and 2, with the section's label as first argument.
        if (Math.abs(lastRate - validRate) < 0.4)
        {
            report.setAverageTrendLevel(1);
            q = Localizer.getInstance(context).formatThree(context, "179",
                    Localizer.getInstance(context).getText(context, "187"),
                    UnitFormatter.roundToOneDecimal(lastRate), UnitFormatter.roundToOneDecimal(validRate));
        }
        else if (validRate > lastRate)
        {
            report.setAverageTrendLevel(0);
            q = Localizer.getInstance(context).formatThree(context, "180",
                    Localizer.getInstance(context).getText(context, "187"),
                    UnitFormatter.roundToOneDecimal(lastRate), UnitFormatter.roundToOneDecimal(validRate));
        }
        else
        {
            report.setAverageTrendLevel(2);
            q = Localizer.getInstance(context).formatThree(context, "181",
                    Localizer.getInstance(context).getText(context, "187"),
                    UnitFormatter.roundToOneDecimal(lastRate), UnitFormatter.roundToOneDecimal(validRate));
        }
      }
      else
      {
            // nothing to compare
        report.setAverageTrendLevel(3);
        // Key 193 is the text used whenever a section has nothing to compare (trend 3).
        q = Localizer.getInstance(context).getText(context, "193");
      }

      report.setSummaryText(UnitFormatter.capitalize(q));

        // level
        if (validRate > 0.0f)
        {
           // Level 4 (no value) is used when the current period has no valid rate.
           report.setAverageLevel(r9);
        }
        else
        {
           report.setAverageLevel(4);
        }

      // estimated HbA1c
      float lastHbA1CRounded = (int) (lastHbA1C * 10.0f + 0.5f) / 10.0f;
      // Both estimates are rounded to one decimal before grading and comparing: 7.04 gives (int)
      // 70.9 / 10 = 7.0.
      float hbA1CRounded = (int) (hbA1C * 10.0f + 0.5f) / 10.0f;
      int peakLevel;
      // Lower is better here: each threshold is a strict upper bound, so a value equal to
      // threshold 0 already gets level 1.
      if (hbA1CRounded < trendPatterns[1][0])
      {
            peakLevel = 0;
      }
      else if (hbA1CRounded < trendPatterns[1][1])
      {
            peakLevel = 1;
      }
      else if (hbA1CRounded < trendPatterns[1][2])
      {
            peakLevel = 2;
      }
      else
      {
            peakLevel = 3;
      }

      // The HbA1c and spread trends are gated on the rates, not on their own values, so both
      // periods need a rate above 0.
      if (lastRate > 0.0f && validRate > 0.0f)
      {
        // A change under 0.3 counts as steady; a lower current value is trend 0.
        if (Math.abs(lastHbA1CRounded - hbA1CRounded) < 0.3)
        {
            // nearly as before
            report.setPeakTrendLevel(1);
            q = Localizer.getInstance(context).formatThree(context, "179",
                    Localizer.getInstance(context).getText(context, "188"),
                    UnitFormatter.roundToOneDecimal(lastHbA1CRounded), UnitFormatter.roundToOneDecimal(hbA1CRounded));
        }
        else if (hbA1CRounded < lastHbA1CRounded)
        {
            // better than before
            report.setPeakTrendLevel(0);
            q = Localizer.getInstance(context).formatThree(context, "180",
                    Localizer.getInstance(context).getText(context, "188"),
                    UnitFormatter.roundToOneDecimal(lastHbA1CRounded), UnitFormatter.roundToOneDecimal(hbA1CRounded));
        }
        else
        {
            // worse than before
            report.setPeakTrendLevel(2);
            q = Localizer.getInstance(context).formatThree(context, "181",
                    Localizer.getInstance(context).getText(context, "188"),
                    UnitFormatter.roundToOneDecimal(lastHbA1CRounded), UnitFormatter.roundToOneDecimal(hbA1CRounded));
        }
      }
      else
      {
        report.setPeakTrendLevel(3);
        q = Localizer.getInstance(context).getText(context, "193");
      }

      report.setPeakText(UnitFormatter.capitalize(q));

        // level
        if (validRate > 0.0f)
        {
           report.setPeakLevel(peakLevel);
        }
        else
        {
           report.setPeakLevel(4);
        }

        // standard deviation
        int spreadLevel;
        // Standard deviation uses the same strict, lower-is-better grading as HbA1c.
        if (stdev < trendPatterns[2][0])
        {
            spreadLevel = 0;
        }
        else if (stdev < trendPatterns[2][1])
        {
            spreadLevel = 1;
        }
        else if (stdev < trendPatterns[2][2])
        {
            spreadLevel = 2;
        }
        else
        {
            spreadLevel = 3;
        }

      if (lastRate > 0.0f && validRate > 0.0f)
      {
        String lastDevText;
        String devText;
        // Deviations within 6.0 of each other count as steady; both are formatted by glucoseText
        // before being placed in the text.
        if (Math.abs(lastDev - stdev) < 6.0f)
        {
            // about same quality
            report.setSpreadTrendLevel(1);
            lastDevText = AppHelpers.glucoseText(lastDev, context);
            devText = AppHelpers.glucoseText(stdev, context);
            q = Localizer.getInstance(context).formatThree(context, "179",
                    Localizer.getInstance(context).getText(context, "189"), lastDevText, devText);
        }
        else if (stdev < lastDev)
        {
            // better quality
            report.setSpreadTrendLevel(0);
            lastDevText = AppHelpers.glucoseText(lastDev, context);
            devText = AppHelpers.glucoseText(stdev, context);
            q = Localizer.getInstance(context).formatThree(context, "180",
                    Localizer.getInstance(context).getText(context, "189"), lastDevText, devText);
        }
        else
        {
            // worse quality
            report.setSpreadTrendLevel(2);
            lastDevText = AppHelpers.glucoseText(lastDev, context);
            devText = AppHelpers.glucoseText(stdev, context);
            q = Localizer.getInstance(context).formatThree(context, "181",
                    Localizer.getInstance(context).getText(context, "189"), lastDevText, devText);
        }
      }
      else
      {
        report.setSpreadTrendLevel(3);
        q = Localizer.getInstance(context).getText(context, "193");
      }

      report.setSpreadText(UnitFormatter.capitalize(q));

        // level
        if (validRate > 0.0f)
        {
           report.setSpreadLevel(spreadLevel);
        }
        else
        {
           report.setSpreadLevel(4);
        }

        // postprandial rise
        if (factorPPSea <= trendPatterns[3][0])
        {
            // The rise grading uses ≤, so a rise equal to a threshold stays in the better level;
            // r9 is reused, the frequency level having been stored already.
            r9= 0;
        }
        else if (factorPPSea <= trendPatterns[3][1])
        {
            r9= 1;
        }
        else if (factorPPSea <= trendPatterns[3][2])
        {
            r9= 2;
        }
        else
        {
            r9= 3;
        }

        // positive values get a plus sign
        String trendText2a = AppHelpers.glucoseText(lastSea, context);
        // A rise of exactly 0 also gets a plus sign, as only negative values are left unsigned.
        if (!(lastSea < 0.0f))
        {
            trendText2a = BleUtils.concat("+", trendText2a);
        }

        String trendText3a;
        if (factorPPSea < 0.0f)
        {
            trendText3a = AppHelpers.glucoseText(factorPPSea, context);
        }
        else
        {
            trendText3a = BleUtils.concat("+", AppHelpers.glucoseText(factorPPSea, context));
        }

        // append the number of values
        StringBuilder trendText2 = BleUtils.newBuilder(trendText2a, " (");
        // Each rise text gets its pair count appended in brackets, using key 192 with %1 replaced
        // by the count.
        Localizer localizer2 = Localizer.getInstance(context);
        String lastCountText = UnitFormatter.roundToOneDecimal(lastPPCount);
        trendText2a = trendText2.append(localizer2.getText(context, "192").replaceAll("%1", lastCountText))
                .append(")").toString();
        StringBuilder trendText3 = BleUtils.newBuilder(trendText3a, " (");
        Localizer localizer3 = Localizer.getInstance(context);
        String countText = String.valueOf(ppCount);
        trendText3a = trendText3.append(localizer3.getText(context, "192").replaceAll("%1", countText))
                .append(")").toString();

      // The rise trend needs pairs in both periods rather than a rate; a difference under 6.0 is
      // steady and a smaller current rise is trend 0.
      if (lastPPCount > 0 && ppCount > 0)
      {
        if (Math.abs(lastSea - factorPPSea) < 6.0f)
        {
            // about the same value
            report.setExtraTrendLevel(1);
            q = Localizer.getInstance(context).formatThree(context, "179",
                    Localizer.getInstance(context).getText(context, "190"), trendText2a, trendText3a);
        }
        else if (factorPPSea < lastSea)
        {
            // better value
           report.setExtraTrendLevel(0);
           q = Localizer.getInstance(context).formatThree(context, "180",
                    Localizer.getInstance(context).getText(context, "190"), trendText2a, trendText3a);
        }
        else
        {
            // worse value
            report.setExtraTrendLevel(2);
            q = Localizer.getInstance(context).formatThree(context, "181",
                    Localizer.getInstance(context).getText(context, "190"), trendText2a, trendText3a);
        }
      }
      else
      {
        report.setExtraTrendLevel(3);
        q = Localizer.getInstance(context).getText(context, "193");
      }

      report.setExtraText(UnitFormatter.capitalize(q));

        // level
        if (ppCount <= 0)
        {
           // Level 4 when no pair was found, whatever grade the zero average received above.
           report.setExtraLevel(4);
        }
        else
        {
           report.setExtraLevel(r9);
        }

        return report;
        }

    /**
     * Returns the loader's file name as the error text; dataSource is set only by buildReport, so
     * calling this first throws NullPointerException.
     */
    public String getErrorMessage() {
        return dataSource.getFileName();
    }

    /**
     * Read after buildReport; StatsManager asks getErrorMessage only when this is non-zero.
     */
    public int getStatus() {
        return lastErrorCode;
    }
}
