/*
 * Keeps one month of diary data in memory and reads and writes it as a binary month file, either
 * in app-private storage or on external storage. The data is a Vector of SensorSlots ordered by
 * date (version) and then time (code), with one sentinel slot at each end. Alongside it is a list
 * of FileHeader records that log removed readings. A calendar marks the current day, and
 * currentIndex and endIndex bound that day's slots. Moving to another day re-seeks inside the
 * loaded month, or reloads from disk when the month changes. mergeRecords writes edits from two
 * Sessions into the current day and can save them; addEntry, hasMatch and replaceRange work on the
 * loaded month directly.
 */
package com.fennenex.lib.storage;

import android.content.Context;
import android.os.Environment;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.FileHeader;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.measurement.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class DiaryStore
{
	/**
	 * Shared instance; getInstance creates it lazily and loads the current month into it.
	 */
	private static DiaryStore instance;
	
	/**
	 * Month files are named from this prefix, the value AppHelpers.monthKey gives for the calendar's year and
	 * month, and ".txt"; loadMonth and saveMonth must build the same name.
	 */
	private static final String FILE_PREFIX_DATA = "FenneNexData_";
	
	/**
	 * The current day's slots are days[currentIndex] up to but not including days[endIndex]; the
	 * range is empty when the two are equal.
	 */
	private int endIndex, currentIndex;
	/**
	 * SensorSlots sorted by version, then code. Index 0 holds a MIN_VALUE sentinel and the last
	 * element a MAX_VALUE sentinel, so the index scans in seekToDay, previousDay, nextDay and
	 * replaceRange stop without bounds checks.
	 */
	private Vector days;
	/**
	 * True when the first slot of the current day has code -1; getDayAt and countPending then skip
	 * it.
	 */
	private boolean hasPlaceholder;
	
	/**
	 * Set when loadMonth could not reach external storage; mergeRecords and saveMonth retry the
	 * load before they use the file.
	 */
	private boolean needsReload;
	
	private String fileName;
	
	/**
	 * FileHeader records for readings removed in mergeRecords; saveMonth writes them after the
	 * slots.
	 */
	private Vector entries;
	private Calendar calendar;
	
	/**
	 * Status code from the first loadMonth run in getInstance, using the same values that
	 * loadMonth returns.
	 */
	private int loadStatus;
	
	/**
	 * Leaves days empty with no sentinels and both indices at -1, so a load must run before any
	 * day navigation.
	 */
	private DiaryStore()
	{
		days = new Vector();
		entries = new Vector();
		fileName = null;
		hasPlaceholder = false;
		
		calendar = Calendar.getInstance();
		AppStorage.getInstance().setCurrentDate(AppHelpers.dateOf(calendar));
		
		this.endIndex = -1;
		this.currentIndex = -1;
		this.needsReload = false;
	}
	/**
	 * Compares the year (date / 10000), month ((date % 10000) / 100) and day (date % 100) parts
	 * with the calendar. It reloads the month file when the month differs or when
	 * reloadIfSameMonth is set, re-seeks in memory when only the day differs, and does nothing for
	 * the same day. It returns the loadMonth status or 0.
	 */
	private int switchToDate(int date, boolean reloadIfSameMonth, Context context)
	{
		int onCalendar = AppHelpers.dateOf(calendar);
		boolean diffMonths = false;
		boolean diffDays = false;
		// A different year counts as a different month even when the month digits match, so the
		// file for the new month is loaded.
		if (((onCalendar % 10000) / 100) != ((date % 10000) / 100) || (onCalendar / 10000) != (date / 10000))
		{
			diffMonths = true;
			diffDays = true;
		}
		else
		{
			if ((onCalendar % 10000) % 100 != (date % 10000) % 100)
				diffDays = true;
			else
				diffDays = false;
		}
		
		if (diffMonths || reloadIfSameMonth)
		{
			calendar = AppHelpers.midnightOf(date);
			AppStorage.getInstance().setCurrentDate(AppHelpers.dateOf(calendar));
			
			return loadMonth(calendar, context);
		}
		else if (diffDays)
		{
			calendar = AppHelpers.midnightOf(date);
			AppStorage.getInstance().setCurrentDate(AppHelpers.dateOf(calendar));
			
			seekToDay(date);
		}
		return 0;
	}
	/**
	 * Replaces days and entries with the contents of the month file for cal and then seeks to
	 * cal's day. Return codes: 0 for format 1 or 2, 1 when there is no file, 2 for a read error or
	 * an unknown format, 3 when external storage is not mounted, and 4 when the directory cannot
	 * be created.
	 */
	private int loadMonth(Calendar cal, Context context)
	{
		fileName = FILE_PREFIX_DATA + AppHelpers.monthKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)) + ".txt";
		
		days.removeAllElements();
		entries.removeAllElements();
		
		// The opening sentinel goes in before any return, so days always starts with MIN_VALUE.
		SensorSlots daySlots = new SensorSlots();
		daySlots.setVersion(Integer.MIN_VALUE);
		daySlots.setCode(Integer.MIN_VALUE);
		days.add(daySlots);
		
		InputStream stream = null;
		try
		{
			// Indices are reset before the storage checks, because the early returns below still
			// run the finally block.
			currentIndex = endIndex = 0;
			
			if (AppSettings2.getInstance(context).isSaveDataOnSdCard())
			{
				if(!Environment.getExternalStorageState().toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase()))
				{
					needsReload = true;
					return 3;
				}
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.fennenex.app/files");
		        if (!dir.exists())
		        {
		        	if (!dir.mkdirs())
		        	{
		        		needsReload = true;
		        		return 4;
		        	}
		        }
		        stream = new FileInputStream(new File(dir.getAbsolutePath(), FILE_PREFIX_DATA + AppHelpers.monthKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)) + ".txt"));
			}
			else
				stream = context.openFileInput(FILE_PREFIX_DATA + AppHelpers.monthKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)) + ".txt");
			
			// Reads the whole file into memory. Each time the buffer fills it doubles, so 100 KB
			// grows to 200 KB and then 400 KB. The loop ends only at end of stream.
			byte[] buffer = new byte[1024 * 100];
			int position = 0;
            int available = 0;
            while((available  = stream.read(buffer, position, buffer.length-position)) > -1)
            {
            	position += available;
                if(position==buffer.length) // buffer is full
                {
                    byte[] temp = new byte[position<<1]; // double the buffer size
                    System.arraycopy(buffer, 0, temp, 0, position); // copy data from original buffer to the new one
                    buffer = temp;                    
                }
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
			// Every 32-bit field is read low byte first: the format code, then the slot count and
			// slots, then the header count and headers.
			int formatCode = 0;
			formatCode += (bis.read() & 0xff);
			formatCode += (bis.read() & 0xff) << 8;
			formatCode += (bis.read() & 0xff) << 16;
			formatCode += (bis.read() & 0xff) << 24;
			// A format code of zero or less reads no records, and the month ends up with only its
			// two sentinels.
			if (formatCode > 0)
			{
				int dataCount = 0;
				dataCount += (bis.read() & 0xff);
				dataCount += (bis.read() & 0xff) << 8;
				dataCount += (bis.read() & 0xff) << 16;
				dataCount += (bis.read() & 0xff) << 24;
				for(int i = 0; i < dataCount; i++)
				{
					daySlots = SensorSlots.read(bis, formatCode);
					days.add(daySlots);
				}
				dataCount = 0;
				dataCount += (bis.read() & 0xff);
				dataCount += (bis.read() & 0xff) << 8;
				dataCount += (bis.read() & 0xff) << 16;
				dataCount += (bis.read() & 0xff) << 24;
				for(int i = 0; i < dataCount; i++)
				{
					FileHeader fHeader = FileHeader.read(bis, formatCode);
					entries.add(fHeader);
				}
			}
			
			// Only formats 1 and 2 report success. Any other positive code keeps the parsed data
			// but falls through to return 2.
			if (formatCode<=2 && formatCode>=1)
				return 0;
		} catch (FileNotFoundException e)
		{
			return 1;
		}
		catch (Throwable e)
		{
			return 2;
		}
		finally
		{
			// Runs on every path, including the returns 3 and 4 and the caught exceptions. The
			// closing sentinel and the seek therefore always happen, and a null stream's close
			// failure is swallowed.
			try
			{
				stream.close();
			} catch (Exception e)
			{
			}
			// closing sentinel behind the last day
			daySlots = new SensorSlots();
			daySlots.setVersion(Integer.MAX_VALUE);
			daySlots.setCode(Integer.MAX_VALUE);
			days.add(daySlots);
			
			seekToDay(AppHelpers.dateOf(cal));
		}
		// unknown file format
		return 2;
	}
	/**
	 * Creates the shared instance on first call only, loads the calendar's month and records the
	 * status in loadStatus. Later calls return the same object without reloading.
	 */
	public static DiaryStore getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DiaryStore();
			instance.loadStatus = instance.loadMonth(instance.calendar, context);
		}
		return instance;
	}
	/**
	 * Prepares a reading value for storage according to its type. Type 3 goes through the range
	 * display conversion. Type 7 has each newline replaced by "||". Type 1 is passed through
	 * formatSignedInt.
	 */
	private String convertValue(String value, int valueType, Context context)
	{
		if (valueType == 3)
		{
			return UnitFormatter.convertRangeForDisplay(value, context);
		}
		if (valueType == 9)
		{
			// Commas become dots before parsing, so "72,5" parses as 72.5.
			float weight = UnitFormatter.parseLeadingFloat(value.replaceAll(",", "."));
			if (!ProfileSettings.getInstance(context).isWeightInKg())
			{
				// Pounds are converted to kilograms. The result is stored as hundredths of a
				// kilogram, so 154.3 lb becomes 69.99 kg and then "6999", while 72.5 kg becomes
				// "7250".
				weight = weight / 2.2046F;
			}
			// A weight that parses to 0 skips this return and the other type checks, so the
			// original text is returned unchanged.
			if (weight != 0)
				return String.valueOf((int)(weight * 100));
		}
		if (valueType == 1)
		{
			value = UnitFormatter.formatSignedInt(value, context);
		}
		if (valueType == 7)
		{
			value = value.replaceAll("\n", "||");
		}
		return value;
	}
	/**
	 * Applies two Sessions to the current day: session2 for the day-level placeholder slot and
	 * session1 for a timed slot. Both share one edit stamp. It saves when toDisk is set and either
	 * session is dirty. It returns 3 or 4 for storage failures and the saveMonth result when it
	 * saves, and 0 otherwise.
	 */
	public int mergeRecords(Session session1, Session session2, Context context, boolean toDisk)
	{
		String editCode = null;
		int editVersion = -1;
		
		if (AppSettings2.getInstance(context).isSaveDataOnSdCard())
		{
			if(!Environment.getExternalStorageState().toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase()))
			{
				return 3;
			}
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.fennenex.app/files");
	        if (!dir.exists())
	        {
	        	if (!dir.mkdirs())
	        	{
	        		return 4;
	        	}
	        }
	        
	        // A month that could not be loaded earlier is loaded now. Status 0 or 1 clears the
	        // flag; other statuses leave it for the next attempt.
	        if (needsReload)
	        {
				int sync = loadMonth(calendar, context);
				if (sync == 0 || sync == 1)
					needsReload = false;
	        }
		}
		
		if (session2 != null && session2.isDirty())
		{
			SensorSlots ss = session2.getSlots();
			editCode = AppHelpers.editStamp(Calendar.getInstance());
			// Without existing slots, a placeholder with code -1 and serial -1 is inserted at the
			// start of the current day. It takes that day's version, or the calendar date when the
			// day has no slots.
			if (ss == null)
			{
				ss = new SensorSlots();
				ss.setCode(-1);
				ss.setSerial(-1);
				editVersion = (currentIndex != endIndex) ? (((SensorSlots)days.elementAt(currentIndex)).getVersion()) : AppHelpers.dateOf(calendar);
				ss.setVersion(editVersion);
				
				// add to day collection
				days.insertElementAt(ss, currentIndex);
				endIndex++;
				hasPlaceholder = true;
			}
			else
			{
				editVersion = -1;
			}
			// Blank new readings are skipped and other new readings are added. For existing
			// records, an empty value removes the record and logs a FileHeader holding the slot's
			// version and serial; any other value replaces the stored one. Whitespace-only values
			// are skipped when new but kept when they update.
			Enumeration e = session2.getEntries().elements();
			while (e.hasMoreElements()) 
			{
				LightReading reading = (LightReading) e.nextElement();
				
				SensorRecord record = SensorSlots.findEntry(ss, reading.getType());
				if (record == null)
				{
					if (reading.getValue().trim().length() == 0)
						continue;
					record = SensorRecord.generate();
					record.setCode(editCode);
					record.setFrequency(reading.getFrequency());
					record.setType(reading.getType());
					record.setPrefix(session2.getProtocolVersion());
					record.setValue(convertValue(reading.getValue(), reading.getType(), context));
					
					SensorSlots.add(ss, record);
				}
				else
				{
					record.setCode(editCode);
					if (reading.getValue().length() == 0)
					{
						SensorSlots.remove(ss, record);
						
						FileHeader header = new FileHeader();
						header.setInfo(record);
						header.setFlags(ss.getVersion());
						header.setSize(ss.getSerial());
						entries.add(header);
					}
					else
						record.setValue(convertValue(reading.getValue(), reading.getType(), context));
				}
			}
			// A slot left with no records is removed from days, so the day range shrinks again.
			if (SensorSlots.isEmpty(ss))
			{
				days.remove(ss);
				endIndex--;
				hasPlaceholder = false;
			}
		}
		if (session1 != null && session1.isDirty())
		{
			// Reuses session2's stamp, so records changed in one merge share the same edit code.
			if (editCode == null)
				editCode = AppHelpers.editStamp(Calendar.getInstance());
			
			SensorSlots ss = session1.getSlots();
			if (ss == null)
			{
				ss = new SensorSlots();
				
				// A placeholder created above supplies the version; otherwise it is derived from
				// the current day in the same way.
				if (editVersion == -1)
				{
					editVersion = (currentIndex != endIndex) ? (((SensorSlots)days.elementAt(currentIndex)).getVersion()) : AppHelpers.dateOf(calendar); 
				}
				ss.setVersion(editVersion);
				ss.setCode(session1.getCode());
				ss.setSerial(session1.getCode());
				
				// Inserts before the first slot of the day with a larger code, so equal codes stay
				// in insertion order. For codes 800 and 1200 and a new slot of 1000, it goes
				// before 1200. The placeholder's -1 is always passed.
				int i = currentIndex;
				while (i < endIndex)
				{
					SensorSlots temp = (SensorSlots)days.elementAt(i);
					if (ss.getCode() < temp.getCode())
						break;
					i++;
				}
				
				// add to day collection
				days.insertElementAt(ss, i);
				endIndex++;
			}
			Enumeration e = session1.getEntries().elements();
			while (e.hasMoreElements()) 
			{
				LightReading reading = (LightReading) e.nextElement();
				
				SensorRecord record = SensorSlots.findEntry(ss, reading.getType());
				if (record == null)
				{
					if (reading.getValue().trim().length() == 0)
						continue;
					record = SensorRecord.generate();
					
					record.setCode(editCode);
					record.setFrequency(reading.getFrequency());
					record.setType(reading.getType());
					record.setPrefix(session1.getProtocolVersion());
					
					String value = reading.getValue();
					// New readings are converted only when session1 is enabled; updates to
					// existing records are always converted.
					if (session1.isEnabled())
						value = convertValue(value, reading.getType(), context);
					record.setValue(value);
					
					SensorSlots.add(ss, record);
				}
				else
				{
					record.setCode(editCode);
					if (reading.getValue().length() == 0)
					{
						SensorSlots.remove(ss, record);
						
						FileHeader header = new FileHeader();						
						header.setInfo(record);
						header.setFlags(ss.getVersion());
						header.setSize(ss.getSerial());
						entries.add(header);
					}
					else
						record.setValue(convertValue(reading.getValue(), reading.getType(), context));
				}
			}
			if (SensorSlots.isEmpty(ss))
			{
				days.remove(ss);
				endIndex--;
			}
			else if (ss.getCode() != session1.getCode())
			{
				ss.setCode(session1.getCode());
				ss.setSerial(session1.getCode());
				Enumeration items = SensorSlots.elements(ss);
				while (items.hasMoreElements()) 
				{
					SensorRecord record = (SensorRecord) items.nextElement();
					record.setCode(editCode);
				}
				if (days.remove(ss))
					endIndex--;
				
				int i = currentIndex;
				while (i < endIndex)
				{
					SensorSlots temp = (SensorSlots)days.get(i);
					if (ss.getCode() < temp.getCode())
						break;
					i++;
				}
				days.insertElementAt(ss, i);
				endIndex++;
			}
		}
		// && binds tighter than ||, so a save happens when toDisk is set and either session is
		// dirty.
		if (toDisk && (session2 != null && session2.isDirty() || session1 != null && session1.isDirty()))
		{
			int result = saveMonth(context);
			if (result == 0)
			{
				int today = AppHelpers.dateOf(calendar);
				// After a successful write, lastEmailSync is lowered to the current date if it was
				// later; it is never raised here.
				if (today < AppSettings2.getInstance(context).getLastEmailSync())
					AppSettings2.getInstance(context).setLastEmailSync(today);
			}
			return result;
		}
		
		return 0;
	}
	/**
	 * Adds the measurement's reading to the slot whose version and code equal its date and time,
	 * provided that slot has no record of that type yet. It then returns the saveMonth result. A
	 * zero frequency, no matching slot or an existing record of that type gives -1.
	 */
	public int addEntry(Context context, Measurement measurement)
	{
		if (measurement.getLight().getFrequency() == 0)
			return -1;
		
		for(int i=0;i<days.size();i++)
		{
			SensorSlots temp = (SensorSlots)days.elementAt(i);
			if (temp.getVersion() == measurement.getDate())
			{
				if (temp.getCode() == measurement.getTime())
				{
					if (SensorSlots.findEntry(temp, measurement.getLight().getType()) == null)
					{
						SensorRecord record = SensorRecord.generate();
						
						record.setCode(AppHelpers.editStamp(Calendar.getInstance()));
						record.setFrequency(measurement.getLight().getFrequency());
						record.setType(measurement.getLight().getType());
						record.setPrefix(measurement.getDataSource());
						record.setValue(measurement.getLight().getValue());
						
						SensorSlots.add(temp, record);
						return saveMonth(context);
					}
				}
				// Ordering by version, then code, lets the scan stop at the first slot past the
				// target time or date.
				if (temp.getCode() > measurement.getTime())
					break;
			}
			if (temp.getVersion() > measurement.getDate())
				break;
		}
		return -1;
	}
	/**
	 * Reports whether the loaded month already holds a reading like this one on the given day.
	 * Types 1 and the default case look only at slots whose code falls within the time window;
	 * types 7 and 9 check every slot of the day.
	 */
	public boolean hasMatch(LightReading reading, int day, int time)
	{
		if (reading.getType() == 1)
		{
			SensorSlots ss = null;
			int earlier = Integer.MIN_VALUE;
			int later = Integer.MIN_VALUE;
			int before = AppHelpers.shiftTime(time, -5);
			int after = AppHelpers.shiftTime(time, 5);
			// When the shifted times wrap (before > after), the window is clamped to the same day.
			// If shifting gives before 2357 and after 3 for time 2, the hour parts differ and the
			// window is 0..3; for time 2358 the window becomes before..2359.
			if (before > after)
			{
				if ((time / 100) != (before / 100))
				{
					earlier = 0;
					later = after;
				}
				else
				{
					earlier = before;
					later = 2359;
				}
			}
			else
			{
				earlier = before;
				later = after;
			}
			
			// The values are parsed as integers and match within ±5, so a stored 40 accepts 35 to
			// 45.
			Integer carb = Integer.parseInt(reading.getValue());
			for(int i=0;i<days.size();i++)
			{
				ss = (SensorSlots) days.elementAt(i);
				if (ss.getVersion() == day)
				{
					if (ss.getCode() >= earlier && ss.getCode() <= later)
					{
						LightReading found = SensorSlots.getSlot1(ss);
						if (found != null)
						{
							int min = Integer.parseInt(found.getValue());
							min -= 5;
							int max = Integer.parseInt(found.getValue());
							max += 5;
							
							if (carb >= min && carb <= max)
								return true;
						}
					}
					else if (ss.getCode() > later)
						break;
				}
				else if (ss.getVersion() > day)
					break;
			}	
			return false;
		}
		else if (reading.getType() == 7)
		{
			SensorSlots ss = null;
			int i = 0;
			while (i < days.size())
			{
				ss = (SensorSlots) days.elementAt(i++);
				if (ss.getVersion() == day)
				{
					LightReading found = SensorSlots.getSlot7(ss);
					if (found != null && found.getValue().toLowerCase().contains(reading.getValue().toLowerCase()))
						return true;
				}
				else if (ss.getVersion() > day)
					break;
			}
			return false;
		}
		else if (reading.getType() == 9)
		{
			SensorSlots ss = null;
			int i = 0;
			while (i < days.size())
			{
				ss = (SensorSlots) days.elementAt(i++);
				if (ss.getVersion() == day)
				{
					LightReading found = SensorSlots.getSlot9(ss);
					if (found != null && found.getValue().equalsIgnoreCase(reading.getValue()))
						return true;
				}
				else if (ss.getVersion() > day)
					break;
			}
			return false;
		}
		else
		{
			SensorSlots ss = null;
			int earlier = Integer.MIN_VALUE;
			int later = Integer.MIN_VALUE;
			int before = AppHelpers.shiftTime(time, -5);
			int after = AppHelpers.shiftTime(time, 5);
			if (before > after)
			{
				if ((time / 100) != (before / 100))
				{
					earlier = 0;
					later = after;
				}
				else
				{
					earlier = before;
					later = 2359;
				}
			}
			else
			{
				earlier = before;
				later = after;
			}
			
			for(int i=0;i<days.size();i++)
			{
				ss = (SensorSlots) days.elementAt(i);
				if (ss.getVersion() == day)
				{
					if (ss.getCode() >= earlier && ss.getCode() <= later)
					{
						LightReading found = SensorSlots.findEntry(ss, reading.getType());
						if (found != null && reading.getValue().equalsIgnoreCase(found.getValue()))
							return true;
					}
					// Slots are ordered by code, so nothing later in the day can fall within the
					// window.
					if (ss.getCode() > later)
						break;
				}
				else if (ss.getVersion() > day)
					break;
			}
			return false;
		}
	}
	/**
	 * Steps the calendar back one day. If that crosses into another month, it returns the
	 * loadMonth status for that month. Otherwise the new range ends where the old one began and is
	 * found by scanning backwards.
	 */
	public int previousDay(Context context)
	{
		int calMonth = calendar.get(Calendar.MONTH);
		calendar.add(Calendar.DATE, -1);
		AppStorage.getInstance().setCurrentDate(AppHelpers.dateOf(calendar));
		
		if (calMonth != calendar.get(Calendar.MONTH))
		{
			int load = loadMonth(calendar, context);
			return load;
		}
		
		int tempDay = AppHelpers.dateOf(calendar);
		
		// In days [MIN, a, b, b, c, MAX] with c at 4..5, the scan reaches index 1 (a), giving
		// 2..4. The MIN sentinel stops the scan at index 0.
		int i = endIndex = currentIndex;
		while (((SensorSlots)days.elementAt(--i)).getVersion() == tempDay);
		currentIndex = i + 1;
		
		if (endIndex != currentIndex && ((SensorSlots)days.elementAt(currentIndex)).getCode() == -1)
			hasPlaceholder = true;
		else
			hasPlaceholder = false;
		return 0;
	}
	/**
	 * Mirror of previousDay: the new range starts at the old endIndex and grows while slots carry
	 * the new date, stopping at the MAX sentinel at the latest.
	 */
	public int nextDay(Context context)
	{
		int calMonth = calendar.get(Calendar.MONTH);
		calendar.add(Calendar.DATE, 1);
		AppStorage.getInstance().setCurrentDate(AppHelpers.dateOf(calendar));
		
		if (calMonth != calendar.get(Calendar.MONTH))
		{
			int load = loadMonth(calendar, context);
			return load;
		}
		
		int dayCount = AppHelpers.dateOf(calendar);

		currentIndex = endIndex;
		while (((SensorSlots)days.elementAt(endIndex)).getVersion() == dayCount)
			endIndex++;
		
		if (endIndex != currentIndex && ((SensorSlots)days.elementAt(currentIndex)).getCode() == -1)
			hasPlaceholder = true;
		else
			hasPlaceholder = false;
		
		return 0;
	}
	/**
	 * Reloads the current day's month from disk and seeks back to the same day.
	 */
	public int reloadCurrent(Context context)
	{
		return switchToDate(AppHelpers.dateOf(calendar), true, context);
	}
	/**
	 * Writes the whole month as format 2. Header, slot count, slots (without sentinels), header
	 * count and headers are built in memory first and then written to the file in one call.
	 */
	public int saveMonth(Context context)
	{
		int result = 0;
		// Status 0, 1 or 2 lets the write continue and stays in result, so a successful write
		// after such a reload still returns that value. Status 3 or 4 aborts the save.
		if (needsReload)
		{
			result = loadMonth(calendar, context);
			if (result == 0 || result == 1)
			{
				// fine, continue
				needsReload = false;
			}
			else if (result == 4 || result == 3)
			{
				// give up
				return result;
			}
			else if (result == 2)
			{
				// fine, continue
				needsReload = false;
			}
		}
		OutputStream stream = null;
		try 
		{
			// The name is the same one loadMonth builds, so the write replaces the file that was
			// read.
			String fileName = FILE_PREFIX_DATA + AppHelpers.monthKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)) + ".txt";
			
			if (AppSettings2.getInstance(context).isSaveDataOnSdCard())
			{
				if(!Environment.getExternalStorageState().toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase()))
				{
					return 3;
				}
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.fennenex.app/files");
		        if (!dir.exists())
		        {
		        	if (!dir.mkdirs())
		        	{
		        		return 4;
		        	}
		        }
		        stream = new FileOutputStream(new File(dir.getAbsolutePath(), fileName));
			}
			else
				stream = context.openFileOutput(fileName, 0);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			bos.write(2);
			bos.write(0);
			bos.write(0);
			bos.write(0);
			
			// the two sentinels are not written
			int dataCount = days.size() - 2;
			bos.write(dataCount);
			bos.write(dataCount >> 8);
			bos.write(dataCount >> 16);
			bos.write(dataCount >> 24);

			int i = 0;
			while (i < dataCount)
			{
				// The pre-increment starts at index 1, which skips the MIN sentinel. It stops at
				// size - 2, which leaves out the MAX sentinel.
				SensorSlots ss = (SensorSlots)days.elementAt(++i);
				SensorSlots.write(bos, ss);
			}
			dataCount = entries.size();
			bos.write(dataCount);
			bos.write(dataCount >> 8);
			bos.write(dataCount >> 16);
			bos.write(dataCount >> 24);
			
			i = 0;
			while (i < dataCount)
			{
				FileHeader fh = (FileHeader)entries.elementAt(i++);
				FileHeader.write(bos, fh);
			}
			
			bos.writeTo(stream);
		}
		catch (FileNotFoundException e) 
		{
			// Failures are ORed into any reload status, so a reload status of 2 followed by a
			// missing file gives 3, and any other exception gives 5 or 7.
			result |= 1;
		} catch (Exception e) 
		{
			result |= 5;
		}
		finally
		{
			try
			{
				stream.flush();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				stream.close();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Builds an unshared instance without loading a month; it has no sentinels until setDate or
	 * another load runs.
	 */
	public static DiaryStore createInstance()
	{
		return new DiaryStore();
	}
	/**
	 * Puts currentIndex at the first slot dated on or after date, and endIndex just past the last
	 * slot dated date. In [MIN, a, b, b, MAX], seeking to b gives 2..4. The sentinels end both
	 * scans.
	 */
	private void seekToDay(int date)
	{
		currentIndex = 0;
		while (((SensorSlots)days.elementAt(currentIndex)).getVersion() < date)
			currentIndex++;
		
		int i = currentIndex;
		while (((SensorSlots)days.elementAt(i++)).getVersion() == date);
		endIndex = i - 1;
		
		if (currentIndex != endIndex && ((SensorSlots)days.elementAt(currentIndex)).getCode() == -1)
			hasPlaceholder = true;
		else
			hasPlaceholder = false;
	}
	/**
	 * Always reloads the month file, even for a date in the month already loaded.
	 */
	public int setDate(int date, Context context)
	{
		return switchToDate(date, true, context);
	}
	public Calendar getCalendar()
	{
		return calendar;
	}
	/**
	 * The index is relative to the current day's start and skips the placeholder, so with a
	 * placeholder at 5, index 0 returns days[6]. Valid indexes run from 0 to countPending() - 1;
	 * nothing here checks the bound.
	 */
	public SensorSlots getDayAt(int index)
	{
		if (hasPlaceholder)
			index++;
		return (SensorSlots)days.elementAt(currentIndex + index);
	}
	public int getLoadStatus()
	{
		return loadStatus;
	}
	public String getFileName()
	{
		return fileName;
	}
	/**
	 * Slots in the current day, not counting a placeholder.
	 */
	public int countPending()
	{
		if (hasPlaceholder)
			return (endIndex - currentIndex) - 1;
		return endIndex - currentIndex;
	}
	public SensorSlots getPendingDay()
	{
		if (hasPlaceholder)
			return (SensorSlots)days.elementAt(currentIndex);
		return null;
	}
	/**
	 * Reloads from disk only when the month changes; within the loaded month it just re-seeks, and
	 * for the same day it does nothing.
	 */
	public int refreshDate(int date, Context context)
	{
		return switchToDate(date, false, context);
	}
	/**
	 * Replaces every slot dated from start to end with measurements, inserted in the order given
	 * where the range began. When fileHeaders is not empty, headers flagged within start..end are
	 * replaced by fileHeaders. currentIndex is left at the first inserted slot and endIndex is not
	 * updated.
	 */
	public void replaceRange(int start, int end, Vector measurements, Vector fileHeaders)
	{
		currentIndex = 0;
		
		while (((SensorSlots)days.elementAt(currentIndex)).getVersion() < start)
			currentIndex++;
		// The MAX sentinel ends this loop, so removal always stops at the end of the month.
		while (((SensorSlots)days.elementAt(currentIndex)).getVersion() <= end)
			days.removeElementAt(currentIndex);
		for(int i=0;i<measurements.size();i++)
			days.insertElementAt((SensorSlots)measurements.elementAt(i), currentIndex + i);
		// An empty fileHeaders leaves the existing headers untouched, including those within the
		// range.
		if (fileHeaders.size() > 0)
		{
			int i = 0;
			while (i < entries.size())
			{
				if (((FileHeader)entries.elementAt(i)).getFlags() < start || ((FileHeader)entries.elementAt(i)).getFlags() > end)
				{
					i++;
					continue;
				}
				entries.removeElementAt(i);
			}
			for(i=0;i<fileHeaders.size();i++)
				entries.add((FileHeader)fileHeaders.elementAt(i));
		}
	}
}
