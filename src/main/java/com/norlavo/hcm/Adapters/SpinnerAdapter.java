/*
 * Feeds a fixed String array to a spinner, inflating a spinner_layout row that shows the string at
 * each position.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavo.hcm.R;

public class SpinnerAdapter extends BaseAdapter {
	Context context;
	String[] values;
	
	public SpinnerAdapter(Context con, String[] vs){
		context = con;
		values = vs;
	}
	
	@Override
	public int getCount() {
		return values.length;
	}
	
	@Override
	public String getItem(int position) {
		return values[position];
	}
	
	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so callers must identify items by position.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is not reused; each call inflates a new row.
		View v = LayoutInflater.from(context).inflate(R.layout.spinner_layout, null);

		((TextView)v.findViewById(R.id.spinner_value)).setText(values[position]);
		
		return v;
	}
	
	public int getPosition(String value){
		for (String s : values){
		
		}
		return 0;
	}
}
