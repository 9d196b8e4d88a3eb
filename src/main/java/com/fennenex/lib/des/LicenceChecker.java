package com.fennenex.lib.des;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;

import java.util.Calendar;

public class LicenceChecker implements Runnable
{
	private boolean running=true;
	
	@Override
	public synchronized void run()
	{
		while(running)
		{
			LicenseManager v=new LicenseManager();
			v.refresh(true, ContextHolder.getContext());
			if(!running)
				return;

			if(v.getErrorMessage()==null)
			{
				if(v.getStatus()==1)
					AppSettings2.getInstance(ContextHolder.getContext()).setAppMode(3);
				else if(v.getStatus()==3)
				{
					AppSettings2.getInstance(ContextHolder.getContext()).setAppMode(1);
					AlertManager.storeAlert("", Localizer.getInstance(ContextHolder.getContext()).formatOne(ContextHolder.getContext(), "5355", v.getExpiryText()));
				}
				else if(v.getStatus()==2)
				{
					AppSettings2.getInstance(ContextHolder.getContext()).setAppMode(1);
				}
			}
			else
			{
				// A failed check is tolerated for a while after the last successful one
				Calendar expiryDate=Calendar.getInstance();
				
				// We read the last successful verification of the serial number from the store and verify the check sum
				DesCipher c=new DesCipher();
				// The key is shared by both decrypt calls below, so the stored values must be
				// written with the same key.
				long o=-5778714999045242274L;
				long code=0;
				char[] k=c.decrypt(AppSettings2.getInstance(ContextHolder.getContext()).getLastSuccessAboCheck(), o);
				// Only the first 60 characters count; any character other than '1' gives a zero
				// bit, and a shorter array throws.
				for(int i=0;i<60;i++)
				{
					code<<=1;
					if(k[i]=='1')
						code|=1;
				}
				// The upper bits hold the date, the lower 31 bits its check sum
				long dateAndTime=code>>31;
				
				// The shift leaves 29 bits, so the packed date always fits in an int.
				int dateAndTime2=(int)dateAndTime;
				// The check sum is masked to 31 bits so it can be compared with the lower 31 bits
				// of code.
				int crc=(int)UnitFormatter.crc32(dateAndTime2)&Integer.MAX_VALUE;
				
				// The date is packed as year*10000+month*100+day
				expiryDate.set(Calendar.YEAR,dateAndTime2/10000);
				// The remaining four digits split by 100, for example 1231 gives 12 and 31.
				dateAndTime2=(int)(dateAndTime%10000);
				expiryDate.set(Calendar.MONTH,dateAndTime2/100);
				expiryDate.set(Calendar.DAY_OF_MONTH,dateAndTime2%100);
				
				// Now we verify the check sum and allow six weeks after the stored date
				if(v.isFailed() && ((code & Integer.MAX_VALUE)!=crc || expiryDate.getTimeInMillis()+2419200000L+1209600000L<System.currentTimeMillis()))
					AppSettings2.getInstance(ContextHolder.getContext()).setAppMode(2);
				else
				{
					// A fresh Calendar keeps the current time of day, so only the date fields come
					// from the store.
					expiryDate=Calendar.getInstance();
					
					// We read the stored end of the subscription and verify the check sum
					k=c.decrypt(AppSettings2.getInstance(ContextHolder.getContext()).getAboValidUntil(), o);
					code=0;
					for(int i=0;i<60;i++)
					{
						code<<=1;
						if(k[i]=='1')
							code|=1;
					}
					// The upper bits hold the date, the lower 31 bits its check sum
					dateAndTime=code>>31;
					
					dateAndTime2=(int)dateAndTime;
					crc=(int)UnitFormatter.crc32(dateAndTime2)&Integer.MAX_VALUE;

					// The date is packed as year*10000+month*100+day
					expiryDate.set(Calendar.YEAR,dateAndTime2/10000);
					dateAndTime2=(int)(dateAndTime%10000);
					expiryDate.set(Calendar.MONTH,dateAndTime2/100);
					expiryDate.set(Calendar.DAY_OF_MONTH,dateAndTime2%100);
					if((code & Integer.MAX_VALUE)!=crc || expiryDate.getTimeInMillis()<System.currentTimeMillis())
						AppSettings2.getInstance(ContextHolder.getContext()).setAppMode(1);
				}
			}
			// Status values other than 1, 2 and 3 leave the app mode unchanged.
			try
			{
				// Waits two hours; wait releases the monitor so stop() can enter, and an interrupt
				// only starts the next check early.
				wait(2*60*60*1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Blocks while run() holds the monitor outside wait(), so the loop ends after the current
	 * check.
	 */
	public synchronized void stop()
	{
		running=false;
		notify();
	}
}
