/*
 * Spinner adapter over a JSONArray of stock rows, showing each row's item_name as the title and
 * current_stock as the data. The drop-down list uses the same view as the closed spinner. A null
 * array counts as empty.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavo.hcm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionItemAdapter extends BaseAdapter{
	Context context;
	JSONArray data;
	
	public TransactionItemAdapter(Context con, JSONArray dt){
		context = con;
		data = dt;
	}
	@Override
	public int getCount() {
		return data != null ? data.length() : 0;
	}
	
	/**
	 * No item object and id 0 for every row, so a selection has to be resolved by position against
	 * the array.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.transaction_spinner_layout, parent, false);
		// Every row is inflated fresh with a ripple background; convertView is not reused.
		v.setBackground(context.getResources().getDrawable(R.drawable.normal_ripple));
		
		TextView title = (TextView) v.findViewById(R.id.spinnerTitle);
		TextView spinnerData = (TextView) v.findViewById(R.id.spinnerData);
		
		try {
			JSONObject row = data.getJSONObject(position);
			
			title.setText(row.getString("item_name"));
			spinnerData.setText(row.getString("current_stock"));
		} catch (JSONException e) {
			// A row missing either key keeps the layout's default text.
			e.printStackTrace();
		}
		
		return v;
		
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
