/*
 * Drives the periodic refresh. setAlarm schedules a repeating wakeup alarm that broadcasts
 * ALARM_ACTION every minute, starting one minute from now, and onReceive turns each ALARM_ACTION
 * into an UPDATE_WIDGETS broadcast for MyAppWidgetProvider. clearAlarm rebuilds an equal
 * PendingIntent, with the same action and request code 0, so AlarmManager can match it to the
 * alarm setAlarm registered and cancel it.
 */
package com.selrivik.tuxbatteryfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class WidgetBootstrap extends BroadcastReceiver {

	/**
	 * 1000 * 60 = 60000 ms, used both as the first delay and as the repeat interval.
	 */
	private static final long UPDATE_FREQUENCY = 1000 * 60; // every 1 minute

    public static final String ALARM_ACTION   = "com.selrivik.tuxbatteryfree.ALARM_ACTION";

    private static final String tag           = "WidgetBootstrap";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals(ALARM_ACTION)) {
			// let MyAppWidgetProvider receive it through the UPDATE_WIDGETS action
			Intent updateWidgetsIntent = new Intent(MyAppWidgetProvider.UPDATE_WIDGETS);
			context.getApplicationContext().sendBroadcast(updateWidgetsIntent);
		}
	}

	public static void setAlarm(Context context) {
		// Set up widget update (periodic alarm)
		
		// Get the AlarmManager service
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent = new Intent(ALARM_ACTION);

		PendingIntent pIntent = PendingIntent.getBroadcast(
				/* context=        */ context,
				/* requestCode=    */ 0,
				/* intent=         */ alarmIntent,
				/* flags=          */ PendingIntent.FLAG_UPDATE_CURRENT);

		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so refreshes keep firing
		// while it sleeps.
		alarmManager.setRepeating(
				/* type=                 */ AlarmManager.ELAPSED_REALTIME_WAKEUP,
				/* triggerAtTime=        */ SystemClock.elapsedRealtime() + UPDATE_FREQUENCY,
				/* intervalMillis=       */ UPDATE_FREQUENCY,
				/* pendingIntent=        */ pIntent);
	}
	
	public static void clearAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(ALARM_ACTION);
		// Must use the same action and request code as setAlarm, or the PendingIntent matches no
		// alarm and nothing is cancelled.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pIntent);
	}
}
