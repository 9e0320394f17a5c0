/*
 * Lets the user pick the image for one widget from a list built from the tuxes resource array. The
 * widget id comes from the launching intent, which is either the host's configuration request or
 * the tap intent MyAppWidgetProvider sets on the image. Picking an entry stores its drawable id
 * under that widget's preference key, returns RESULT_OK with the id, broadcasts ALARM_ACTION so
 * that WidgetBootstrap triggers a redraw, and closes. Two buttons open the store page of another
 * package and an about dialog.
 */
package com.selrivik.tuxbatteryfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class WidgetConfigure extends ListActivity {
	private ImageAdapter imageAdapter;
	private int widgetId;
	private TextView lblTitle;
	private ImageButton buttonAbout;
	private Button buttonGetPlus;
	private final String tag="WidgetConfigure";

	private TypedArray icons;
	private String[] options;
	private final String urlPlusVersion="com.selrivik.tuxbattery";
		
	  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure);
        
        //Set the widget waiting for configuration
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        
        buttonGetPlus=findViewById(R.id.buttonGetPlus);
        buttonGetPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try {
				    // The market scheme is handled by an installed store app, and when none exists
				    // the ActivityNotFoundException falls back to the web page.
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+urlPlusVersion)));
				} catch (ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+urlPlusVersion)));
				}				
			}
		});
        
        lblTitle=findViewById(R.id.textSelectTux);
        
        buttonAbout=findViewById(R.id.imageButtonAbout);
        buttonAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAbout();
				
			}
		});

        final Context ctx = getApplicationContext();
        
        final Resources res = ctx.getResources();
        
        options = res.getStringArray(R.array.tuxes);
        // The same array is read twice, as strings for the labels and as a TypedArray to resolve
        // each entry's drawable id. The TypedArray stays open for the list's clicks until
        // onDestroy recycles it.
        icons = res.obtainTypedArray(R.array.tuxes);
        
        imageAdapter = new ImageAdapter(ctx,R.layout.tux_list_entry, options, icons);
        setListAdapter(imageAdapter);
        
        ListView lv = getListView();
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {
        		// The list position indexes the TypedArray directly, so labels and images must
        		// keep the same order, and an entry with no resource id yields mini_tux.
        		saveTux(view,icons.getResourceId(position, R.drawable.mini_tux));
        	}
        	});
        
    }
    
    
    
    
    protected void openAbout() {
    	AlertDialog dialog = new AlertDialog.Builder(this)
    	.setTitle(R.string.app_name)
    	.setMessage("Version " +
    			getString(R.string.version) +
                    "\n" +
                    getString(R.string.license))
    	.setNeutralButton(R.string.ok,
    			new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.cancel();
    		}
		}
				).create();
    	
    	dialog.show();
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	icons.recycle();
    	// When the activity is destroyed without finish(), e.g. by the system, the result is set
    	// to cancelled with the widget id.
    	if(!isFinishing()) {
    		//Cancelar selección
    		Intent ret = new Intent();
    		ret.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    		setResult(RESULT_CANCELED, ret);
    	}    	
    }
    
    private void saveTux(View v, int tux) {
    	final Context ctx = getApplicationContext();
    	
    	MyAppWidgetProvider.UpdateOneWidget(getApplicationContext(), widgetId);
    	
    	SharedPreferences.Editor prefsEditor = ctx.getSharedPreferences(MyAppWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).edit();
        // The same key MyAppWidgetProvider reads and deletes, e.g. tuxbattery_7.
        prefsEditor.putInt(MyAppWidgetProvider.PREFS_PREFIX+widgetId, tux);
        prefsEditor.commit();
        
        Intent ret = new Intent();
    	ret.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    	setResult(RESULT_OK, ret);
    	
    	// Sent after the commit, so the redraw it triggers through WidgetBootstrap and
    	// UPDATE_WIDGETS reads the new choice for every widget.
    	Intent askForUpdate = new Intent(WidgetBootstrap.ALARM_ACTION);
		sendBroadcast(askForUpdate);
    	
    	finish();
    }
    
    
}
