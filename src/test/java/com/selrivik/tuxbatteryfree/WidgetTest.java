/*
 * Tests the widget provider with the test acting as host. Sticky battery broadcasts set level,
 * scale and status, addWidget binds and updates widgets, and describe reads back the text, its
 * colour name, the bolt and the tux. Beyond direct updates, the tests fire the scheduled alarm and
 * send power, disabled and deleted broadcasts, idling the main looper so receivers run before each
 * assert. The shared preferences hold each widget's chosen tux, keyed by PREFS_PREFIX plus the
 * widget id.
 */
package com.selrivik.tuxbatteryfree;

import static com.selrivik.tuxbatteryfree.HomeScreen.addWidget;
import static com.selrivik.tuxbatteryfree.HomeScreen.describe;
import static com.selrivik.tuxbatteryfree.HomeScreen.setBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The widget as the host drives it: its battery view, its alarm, power events and deletion. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
	private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The same preference file the configure screen writes to, so entries put here act as saved
	 * choices.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences(MyAppWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE);

	@Before
	public void deviceHasABattery() {
		setBattery(50, 100, DISCHARGING);
	}

	/**
	 * sendBroadcast only queues the intent; idling the main looper delivers it before the next
	 * assert.
	 */
	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheBatteryAndItsTuxOpensTheConfigureScreen() {
		// 9 of 50 shows as 18%, which falls in the red band. CHARGING shows the bolt, and with no
		// saved choice the tux is mini_tux.
		setBattery(9, 50, CHARGING);
		addWidget(1);
		assertEquals("18% in red, bolt shown, mini_tux", describe(1));

		Intent started = HomeScreen.tapTux(1);
		assertEquals(WidgetConfigure.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void textRoundsDownAndColourFollowsTheBands() {
		addWidget(1);
		// Each row is level, scale and expected percent. For 1 of 6 (16.67) the widget shows 16,
		// so the percent rounds down. Rows 50, 49, 20 and 19 pin the band edges: 50 and up is
		// green, 20 to 49 is yellow, below 20 is red.
		int[][] levelScaleShown = { { 45, 50, 90 }, { 1, 6, 16 }, { 50, 100, 50 }, { 49, 100, 49 }, { 20, 100, 20 }, { 19, 100, 19 } };
		String[] colours = { "green", "red", "green", "yellow", "yellow", "red" };
		for (int i = 0; i < colours.length; i++) {
			setBattery(levelScaleShown[i][0], levelScaleShown[i][1], DISCHARGING);
			// The view is read straight after this call with no looper idle, so the redraw happens
			// within the call.
			MyAppWidgetProvider.UpdateOneWidget(context, 1);
			assertEquals(levelScaleShown[i][2] + "% in " + colours[i] + ", bolt hidden, mini_tux", describe(1));
		}
	}

	@Test
	public void aFullBatteryShowsNoBolt() {
		// FULL status shows no bolt, unlike CHARGING, even though the battery is plugged in.
		setBattery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
		addWidget(1);
		assertEquals("100% in green, bolt hidden, mini_tux", describe(1));
	}

	@Test
	public void theAlarmRedrawsEveryWidgetWhileOneExists() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		setBattery(80, 100, DISCHARGING);
		addWidget(1);
		addWidget(2);
		// Two widgets still share a single repeating alarm: an elapsed-realtime wakeup every 60000
		// ms.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(60 * 1000, alarm.interval);

		setBattery(30, 100, CHARGING);
		// One firing redraws both widgets from the new sticky battery value.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30% in yellow, bolt shown, mini_tux", describe(1));
		assertEquals("30% in yellow, bolt shown, mini_tux", describe(2));

		// A saved choice is added first, so the emptiness check proves that disabling clears the
		// preferences as well as cancelling the alarm.
		prefs.edit().putInt(MyAppWidgetProvider.PREFS_PREFIX + 1, R.drawable.noel_tux).commit();
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(context, MyAppWidgetProvider.class)));
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void pluggingOrUnpluggingRedrawsAtOnce() {
		setBattery(60, 100, DISCHARGING);
		addWidget(1);
		// The sticky state changes before the power broadcast, because the redraw reads the sticky
		// battery intent rather than the broadcast.
		setBattery(60, 100, CHARGING);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals("60% in green, bolt shown, mini_tux", describe(1));

		setBattery(60, 100, DISCHARGING);
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals("60% in green, bolt hidden, mini_tux", describe(1));
	}

	@Test
	public void deletingAWidgetForgetsItsChoiceAlone() {
		addWidget(1);
		addWidget(2);
		prefs.edit().putInt(MyAppWidgetProvider.PREFS_PREFIX + 1, R.drawable.noel_tux)
				.putInt(MyAppWidgetProvider.PREFS_PREFIX + 2, R.drawable.pirate_tux).commit();
		// The delete broadcast names one widget through EXTRA_APPWIDGET_ID. Only that widget's key
		// may disappear, so widget 2's pirate_tux must remain.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(context, MyAppWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		assertFalse(prefs.contains(MyAppWidgetProvider.PREFS_PREFIX + 1));
		assertEquals(R.drawable.pirate_tux, prefs.getInt(MyAppWidgetProvider.PREFS_PREFIX + 2, 0));
	}
}
