/*
 * Picks and starts one session step from the controller's flags, tested in a fixed order: enable
 * notifications until ready, then sync or create a user while getLowThreshold() is -1, then set
 * the unit, then start a measurement.
 */
package com.fennenex.lib.devices.ble.scale;

import com.fennenex.lib.Watchdog;

class StateRunner implements Runnable{

	final ScaleGattCallback controller;

	
	@Override
	public void run() {
		// The previous step's watchdog is stopped before a new one replaces it.
		if(controller.watchdog != null) {
			controller.watchdog.stop();
		}
		
		if(!controller.ready) {
			controller.watchdog = new Watchdog(5000, false, controller);
			controller.watchdog.start();
			controller.enableNotifications(controller);
		}
		else if(controller.user.getLowThreshold() == -1) {
			if(controller.user.getMinRange() == -1) {
				controller.watchdog = new Watchdog(5000, false, controller);
				controller.watchdog.start();
				controller.startSync(controller);
			}
			else {
				controller.watchdog = new Watchdog(2000, false, controller);
				controller.watchdog.start();
				new Thread(new CreateUserTask2(controller)).start();
			}
		}
		else if(!controller.unitSet) {
			// Each step gets its own watchdog value, with the largest used for the measurement
			// step.
			controller.watchdog = new Watchdog(4500, false, controller);
			controller.watchdog.start();
			new Thread(new SetUnitTask2(controller)).start();
		}
		else {
			controller.watchdog = new Watchdog(45000, false, controller);
			controller.watchdog.start();
			new Thread(new StartMeasurementTask2(controller)).start();
		}
		
	}
	
	
	StateRunner(ScaleGattCallback controller) {
		this.controller = controller;
	}
}
