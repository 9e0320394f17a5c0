/*
 * Reads the last sticky battery-changed broadcast once, by registering a null receiver, and keeps
 * the charge as a whole-number percentage plus a charging flag. The getters only return that
 * snapshot, so fresh data needs a new Battery.
 */
package com.selrivik.tuxbatteryfree;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class Battery {
	
	
	// Must match MyAppWidgetProvider.UPDATE_WIDGETS
	public static final String UPDATE_WIDGETS = "com.selrivik.tuxbatteryfree.UPDATE_WIDGETS";
	
	private int batteryLevel;
	
	private boolean isCharging;

	private int chargePlug;

	private int status;

	private int level;

	private Intent batteryStatus;

	private int scale;

	public Battery(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryStatus = context.registerReceiver(null, ifilter);
		level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Integer math truncates, and multiplying before dividing keeps the precision: level 3 on
		// scale 4 gives 300 / 4 = 75.
		batteryLevel = (level*100 / scale);

		// Is Charging?
		status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Only the charging status counts, so a full battery gives false.
		isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);

		// How are we charging?
		chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		
	}
	
	public int getBatteryLevel() {
		return batteryLevel;		
	}
	
	public boolean getIsCharging() {
		return isCharging;		
	}
}
