package com.fennenex.lib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ContextHolder;

/**
 * Started service that holds a partial wake lock and a handler thread for as long as it lives.
 */
public class WakeUpService extends Service {
	private PowerManager.WakeLock wakeLock;
	private long sessionId = -1;
	private WakeUpHandler handler;
	private HandlerThread handlerThread;

	@Override
	public void onCreate() {
		AppStorage.getInstance().sync();
		
		ContextHolder.setService(this);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		AppStorage.getInstance().sync();
		
		AppStorage.getInstance().unsync();

		if(this.wakeLock != null && this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}
		if(this.handlerThread != null) {
			this.handlerThread.quit();
		}

		super.onDestroy();
	}

	@Override
	//This is the method that can be called to start the service
	public int onStartCommand(Intent intent, int flags, int startId) {

		// only the first start sets up the handler thread and the wake lock
		if(this.sessionId == -1) {
			// A random value might be -1 and repeat setup on the next start, but it is very
			// unlikely.
			this.sessionId = (long)(Math.random() * Long.MAX_VALUE);
			
			AppStorage.getInstance().sync();
	        
			PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
			
			this.handlerThread = new HandlerThread("WakeUpServiceHandler", Thread.MAX_PRIORITY);
			handlerThread.start();
			this.handler = new WakeUpHandler(handlerThread.getLooper());

			powerManager.isScreenOn();
			
			AppStorage.getInstance().unsync();
	        
	        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
	        // Not reference counted, so one release frees it however often acquire ran; only the
	        // first start acquires it.
	        this.wakeLock.setReferenceCounted(false);
	        wakeLock.acquire();
		}

		// Runs on every start, including repeats that did no sync() in this call.
		AppStorage.getInstance().unsync();
		
		// START_STICKY makes the system recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	//This is the method that can be called when binding the service to an activity (we will not be using this)
	public IBinder onBind(Intent intent) {
		return null;
	}
	
}
