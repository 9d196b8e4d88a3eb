/*
 * Restarts a 65-second Watchdog, then picks the next step. A session that is not busy enables
 * notifications. A profile with low threshold -1 reloads users when its min range is also -1, and
 * otherwise creates a user. Any other profile sets the unit first unless unitSet is true, then
 * starts a measurement.
 */
package com.fennenex.lib.devices.ble.scale;

import com.fennenex.lib.Watchdog;

class SessionStepTask implements Runnable {

    final UserDeviceHandler session;

    SessionStepTask(UserDeviceHandler session) {
        this.session = session;
    }

    @Override
    public void run() {
        // The old timer is stopped before it is replaced, so only one watchdog runs for the
        // session.
        if (session.timer != null)
            session.timer.stop();

        session.timer = new Watchdog(65000L, false, session);
        session.timer.start();

        if (!session.busy) {
            UserDeviceHandler.enableNotifications(session);
            return;
        }

        if (session.userInfo.getLowThreshold() == -1) {

            if (session.userInfo.getMinRange() == -1) {
                UserDeviceHandler.reloadUsers(session);
                return;
            }

            new Thread(new CreateUserTask(session)).start();
            return;
        }

        if (session.unitSet)
            new Thread(new StartMeasurementTask(session)).start();
        else
            new Thread(new SetUnitTask(session)).start();
    }
}
