/*
 * Draws the battery widget. Each redraw builds a fresh Battery snapshot, colours and sets the
 * percentage text, shows or hides the charging icon, shows the image saved for that widget in
 * shared preferences, and makes a tap on that image open WidgetConfigure for that widget. Redraws
 * come from the system's onUpdate, from the UPDATE_WIDGETS broadcast that WidgetBootstrap's alarm
 * produces, and from power connect and disconnect broadcasts. onEnabled starts the periodic alarm,
 * and onDisabled stops it and wipes every saved image, while onDeleted removes only the deleted
 * widgets' entries.
 */
package com.selrivik.tuxbatteryfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

public class MyAppWidgetProvider extends AppWidgetProvider {
	
	private static final String TAG = "WidgetProvider";

	/**
	 * Preferences file shared with WidgetConfigure, where each widget's chosen drawable id is
	 * stored under PREFS_PREFIX plus the widget id, e.g. key tuxbattery_7 for widget 7.
	 */
	public static final String PREFS_NAME = "com.selrivik.tuxbatteryfree";
    public static final String PREFS_PREFIX = "tuxbattery_";
    
   
    // Must match Battery.UPDATE_WIDGETS
    public static final String UPDATE_WIDGETS = "com.selrivik.tuxbatteryfree.UPDATE_WIDGETS";


    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			UpdateOneWidget(context, appWidgetId);

		}
	}
    
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// The commit sits inside the loop, so the file is written after each removal rather than
		// once at the end.
		for (int i = 0; i < appWidgetIds.length; i++) {
            // Delete the widget's saved tux
            prefsEditor.remove(PREFS_PREFIX + appWidgetIds[i]);
            prefsEditor.commit();
        }
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		WidgetBootstrap.setAlarm(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// onDisabled runs when the last widget of this provider is removed, so every saved choice
		// goes, and the alarm is then cancelled so no more minute broadcasts arrive.
		prefsEditor.clear();
		prefsEditor.commit();
		WidgetBootstrap.clearAlarm(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		super.onReceive(context, intent);
		// All three actions do the same work: they fetch every widget id of this provider and
		// redraw them through onUpdate. Handling the power actions lets the charging icon change
		// without waiting for the next alarm tick.
		if (intent.getAction().equals(UPDATE_WIDGETS)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);    
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
			onUpdate(context, appWidgetManager, appWidgetIds);        
		}
		if (intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);         
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
			onUpdate(context, appWidgetManager, appWidgetIds);    
		}
		if (intent.getAction().equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);         
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
			onUpdate(context, appWidgetManager, appWidgetIds);    
		}
	}
	
	/**
	 * Static, and also called from WidgetConfigure.saveTux.
	 */
	public static void UpdateOneWidget(Context context, int widgetNumber) {
		
		//Prepara appWidgetManager y extrae datos de la bateria
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		Battery batteryMonitor = new Battery(context.getApplicationContext());
		//Llena los campos
		RemoteViews controles = new RemoteViews(context.getPackageName(),R.layout.appwidget);
			int batteryLevel = batteryMonitor.getBatteryLevel();
			// 50 and above is green, 20 to 49 is yellow and below 20 is red, e.g. 35 fails the
			// first test, passes the second and gets yellow.
			if (batteryLevel>=50){
				controles.setTextColor(R.id.batteryText, context.getApplicationContext().getResources().getColor(R.color.green));
			} else if (batteryLevel<50 && batteryLevel>=20) {
				controles.setTextColor(R.id.batteryText, context.getApplicationContext().getResources().getColor(R.color.yellow));
			} else {
				controles.setTextColor(R.id.batteryText, context.getApplicationContext().getResources().getColor(R.color.red));
			}
		controles.setTextViewText(R.id.batteryText,String.valueOf(batteryLevel)+"%");
		
		boolean isCharging = batteryMonitor.getIsCharging();
		if (isCharging) {
			controles.setViewVisibility(R.id.rayo, View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space in the layout, so the text does not move when
			// charging starts or stops.
			controles.setViewVisibility(R.id.rayo, View.INVISIBLE);
		}
		
		//Check if I should use user's preference or the default
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	int def = R.drawable.mini_tux;
    	// Falls back to mini_tux when the widget has no saved choice, e.g. right after it is added
    	// or after onDisabled cleared the file.
    	int tux = prefs.getInt(PREFS_PREFIX+widgetNumber, def);
		controles.setImageViewResource(R.id.tux,tux);
		
		
		Intent intWidgetClicked=new Intent(context, WidgetConfigure.class);
	    intWidgetClicked.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetNumber);
	    // The widget id is the request code, which gives each widget its own PendingIntent.
	    // Intents that differ only in extras count as equal, and flags 0 would return an existing
	    // one with the other widget's id.
	    PendingIntent pi=PendingIntent.getActivity(context,widgetNumber,intWidgetClicked,0);
	    controles.setOnClickPendingIntent(R.id.tux,pi);
	    
	    appWidgetManager.updateAppWidget(widgetNumber, controles);
	}
}
