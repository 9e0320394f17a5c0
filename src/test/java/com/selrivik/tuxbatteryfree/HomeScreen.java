package com.selrivik.tuxbatteryfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric is the Android host, and this class does the device's and the launcher's
 * part for one widget, then prints what the widget shows. Run by the README's start command with
 * -Dlevel, -Dscale and -Dstatus for the battery and -Dpick=N to choose row N on the configure screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void start() {
		// Absent properties give a full, discharging battery of 100 out of 100.
		setBattery(Integer.getInteger("level", 100), Integer.getInteger("scale", 100),
				Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		addWidget(1);
		System.out.println("widget 1: " + describe(1));
		// The default of -1 means no row is picked, so only the first state is printed.
		int pick = Integer.getInteger("pick", -1);
		if (pick >= 0) {
			WidgetConfigure configure = pick(1, pick);
			System.out.println("picked row " + pick + ": result " + (shadowOf(configure).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
					+ " for widget " + shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
					+ (configure.isFinishing() ? ", screen closed" : ", screen open"));
			System.out.println("widget 1: " + describe(1));
		}
	}

	/** The device's part: the sticky battery broadcast that Battery reads. */
	static void setBattery(int level, int scale, int status) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		// The broadcast is sticky so that it can still be read after it is sent. Each call
		// replaces the previous battery state.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	/** The launcher's part: binds the widget; the first one enables the provider, then it is updated. */
	static void addWidget(int widgetId) {
		Context context = RuntimeEnvironment.getApplication();
		ComponentName provider = new ComponentName(context, MyAppWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// This is checked before binding, so only the first widget of the provider sends ENABLED,
		// as a real host does.
		boolean first = manager.getAppWidgetIds(provider).length == 0;
		shadowOf(manager).bindAppWidgetId(widgetId, provider);
		if (first) {
			// ENABLED goes before UPDATE, so the provider is set up before its first redraw.
			context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		}
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		// The broadcasts run on the main looper. Idling delivers them before the widget's views
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the widget's tux and opens the configure screen that this starts. */
	static ActivityController<WidgetConfigure> openConfigure(int widgetId) {
		// setup takes the activity through create, start and resume, so its list is laid out.
		return Robolectric.buildActivity(WidgetConfigure.class, tapTux(widgetId)).setup();
	}

	/** Taps the widget's tux, clicks the row on the configure screen that opens and lets the broadcasts run. */
	static WidgetConfigure pick(int widgetId, int row) {
		WidgetConfigure configure = openConfigure(widgetId).get();
		ListView list = configure.getListView();
		// getChildAt only sees rows that are laid out, and gives null past them. The row number
		// also serves as the position and the id.
		list.performItemClick(list.getChildAt(row), row, row);
		// Lets the broadcasts sent by the click redraw the widget before it is described.
		shadowOf(Looper.getMainLooper()).idle();
		return configure;
	}

	static View widget(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
	}

	/** Taps the widget's tux and returns the intent of the activity that this starts. */
	static Intent tapTux(int widgetId) {
		widget(widgetId).findViewById(R.id.tux).performClick();
		// This takes the intent off the queue, so a second call sees only later starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The battery text, its colour's name, the bolt and the tux's resource name. */
	static String describe(int widgetId) {
		View view = widget(widgetId);
		TextView text = view.findViewById(R.id.batteryText);
		return text.getText() + " in " + colourName(text.getCurrentTextColor())
				+ (view.findViewById(R.id.rayo).getVisibility() == View.VISIBLE ? ", bolt shown, " : ", bolt hidden, ")
				+ drawableName(view.findViewById(R.id.tux));
	}

	/** The name of the drawable resource that an image view shows. */
	static String drawableName(ImageView image) {
		// Only drawables created from a resource id have a name here.
		int id = shadowOf(image.getDrawable()).getCreatedFromResId();
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	static String colourName(int colour) {
		// The first colour resource with an equal value names the colour. Resources sharing a
		// value can give either name.
		for (Field field : R.color.class.getFields()) {
			try {
				if (RuntimeEnvironment.getApplication().getColor(field.getInt(null)) == colour) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// No match prints the ARGB value, for example opaque red as #FFFF0000.
		return String.format("#%08X", colour);
	}
}
