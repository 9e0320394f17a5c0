/*
 * Tests the configure screen by driving it the way the launcher would, through the HomeScreen
 * helpers. Each test binds widgets with addWidget, opens the screen by tapping a widget's tux,
 * then clicks a row or a button and checks the activity result, the saved preference or what the
 * widgets draw. The sticky battery set before each test is 50 of 100 and discharging, so every
 * widget description starts "50% in green, bolt hidden".
 */
package com.selrivik.tuxbatteryfree;

import static com.selrivik.tuxbatteryfree.HomeScreen.addWidget;
import static com.selrivik.tuxbatteryfree.HomeScreen.describe;
import static com.selrivik.tuxbatteryfree.HomeScreen.openConfigure;
import static com.selrivik.tuxbatteryfree.HomeScreen.setBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The configure screen, opened from the widget's tux as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

	/**
	 * The Robolectric application, the same one the HomeScreen helpers use, so its preferences and
	 * package manager shadow are shared with them.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void deviceHasABattery() {
		// Must come before addWidget, because the widget's first update reads this sticky
		// broadcast.
		setBattery(50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	/**
	 * Every successful choice must end with RESULT_OK, a result intent carrying the widget's own
	 * id, and the screen finishing.
	 */
	private void pick(int widgetId, int row) {
		WidgetConfigure configure = HomeScreen.pick(widgetId, row);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(configure.isFinishing());
	}

	@Test
	public void choosingATuxSavesItAndRedrawsThatWidgetAlone() {
		addWidget(1);
		addWidget(2);
		// The list opened from widget 1 gives the row order. Checking each row's tuxEntry drawable
		// fixes the index-to-tux mapping: for example, row 2 is halloween_tux and row 4 is
		// pirate_tux.
		ListView list = openConfigure(1).get().getListView();
		String[] shown = new String[list.getChildCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = HomeScreen.drawableName(list.getChildAt(i).findViewById(R.id.tuxEntry));
		}
		assertEquals("mini_tux guitar_tux halloween_tux noel_tux pirate_tux", String.join(" ", shown));

		// Widget 2 chooses first, so the later asserts show that widget 1's choice neither
		// overwrites nor redraws widget 2.
		pick(2, 4);
		pick(1, 2);
		// The choice is stored under PREFS_PREFIX plus the widget id, as a drawable resource id.
		// The default of 0 would fail the assert.
		assertEquals(R.drawable.halloween_tux, context.getSharedPreferences(MyAppWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(MyAppWidgetProvider.PREFS_PREFIX + 1, 0));
		assertEquals("50% in green, bolt hidden, halloween_tux", describe(1));
		assertEquals("50% in green, bolt hidden, pirate_tux", describe(2));
	}

	/** Installs an app whose activity views links of the given scheme. */
	private void installViewerFor(String scheme) {
		// The package name is the scheme itself, for example "http" with activity "http.Viewer".
		ComponentName viewer = new ComponentName(scheme, scheme + ".Viewer");
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		packages.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void getPlusOpensTheStoreOrElseTheWeb() {
		addWidget(1);
		// With activity checking on, a startActivity that no installed activity resolves throws
		// instead of being recorded. This makes which link the button chose depend on which
		// viewers are installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		installViewerFor("http");
		WidgetConfigure configure = openConfigure(1).get();
		configure.findViewById(R.id.buttonGetPlus).performClick();
		// With only an http viewer installed, the button falls back to the web address.
		assertEquals("http://play.google.com/store/apps/details?id=com.selrivik.tuxbattery",
				shadowOf(configure).getNextStartedActivity().getDataString());

		// Once a market viewer exists as well, the same button prefers the store link.
		installViewerFor("market");
		configure.findViewById(R.id.buttonGetPlus).performClick();
		assertEquals("market://details?id=com.selrivik.tuxbattery", shadowOf(configure).getNextStartedActivity().getDataString());
	}

	@Test
	public void aboutShowsNameVersionAndLicence() {
		addWidget(1);
		openConfigure(1).get().findViewById(R.id.imageButtonAbout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(context.getString(R.string.app_name), shadowOf(dialog).getTitle());
		assertEquals("Version " + context.getString(R.string.version) + "\n" + context.getString(R.string.license),
				shadowOf(dialog).getMessage());
		// The neutral button closes the dialog. Idling the looper lets the dismissal run before
		// isShowing is checked.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void leavingWithoutAChoiceCancelsForThatWidget() {
		addWidget(5);
		ActivityController<WidgetConfigure> controller = openConfigure(5);
		// Leaving without picking still has to report CANCELED, with widget 5's id in the result
		// intent.
		controller.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertEquals(5, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
}
