package com.selrivik.tuxbatteryfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Shows one row per option, each with the drawable that icons holds at the same position.
 */
public class ImageAdapter extends ArrayAdapter<String> {

	private final int resource;

	private final TypedArray icons;

	/**
	 * Options and icons are matched by position, so row N shows the drawable at index N of icons.
	 */
	public ImageAdapter(Context context, int resource, String[] options, TypedArray icons) {
		super(context, resource, options);
		this.resource = resource;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows handed back by the list are reused. A new row is inflated with attachToRoot false
		// because the list adds it itself.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		// Falls back to mini_tux, as the click handler in WidgetConfigure does.
		ImageView tuxEntry = row.findViewById(R.id.tuxEntry);
		// The default applies where the entry at this position holds no resource.
		tuxEntry.setImageResource(icons.getResourceId(position, R.drawable.mini_tux));
		return row;
	}
}
