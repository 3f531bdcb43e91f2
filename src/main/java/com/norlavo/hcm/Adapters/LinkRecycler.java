/*
 * Lists named links from a JSONArray of objects with "name" and "link" keys and, on a tap, marks
 * the chosen entry active. It then builds a DataClient for that entry, saves the whole array under
 * "links" in the CONFIGS preferences and reports the position to the listener. The array is held
 * by reference, so the "active" flags written here also change the caller's JSONArray object.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkRecycler extends RecyclerView.Adapter<LinkRecycler.linkHolder>{
	Context context;
	SharedPreferences configs;
	JSONArray links;
	LayoutInflater inflater;
	OnItemClickListener listener;
	
	/**
	 * The argument is ignored and false is always passed on, so stable ids stay off whatever a
	 * caller asks for.
	 */
	@Override
	public void setHasStableIds(boolean hasStableIds) {
		super.setHasStableIds(false);
	}
	
	public interface OnItemClickListener{
		void linkSelected(int position);
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		listener = onItemClickListener;
	}
	
	public LinkRecycler(Context context, JSONArray links, OnItemClickListener onItemClickListener){
		this.context = context;
		this.links = links;
		inflater = LayoutInflater.from(context);
		listener = onItemClickListener;
	}
	
	@Override
	public linkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.link_recycler_item, parent, false);
		return new linkHolder(v);
	}
	
	@Override
	public void onBindViewHolder(linkHolder holder, int position) {
		try {
			JSONObject link = this.links.getJSONObject(position);

			holder.name.setText(link.getString("name"));
			holder.link.setText(link.getString("link"));
			// Only the name is visible; the hidden link view still has a click listener.
			holder.link.setVisibility(View.GONE);
		} catch (JSONException e) {
			// An entry missing either key is logged and the row's remaining views are left as they
			// were.
			e.printStackTrace();
		}
	}
	
	@Override
	public int getItemCount() {
		return links.length();
	}

	class linkHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView name, link;

		public linkHolder(View itemView) {
			super(itemView);
			name = itemView.findViewById(R.id.linkName);
			link = itemView.findViewById(R.id.Link);

			name.setOnClickListener(this);
			link.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.linkName:
				case R.id.Link:
					try {
						int position = getAdapterPosition();

						// Every entry is cleared first so that exactly one entry is active after
						// the tap.
						for(int i = 0; i < links.length(); i++){
							links.getJSONObject(i).put("active", false);
						}
						links.getJSONObject(position).put("active", true);

						// The new DataClient instance is not kept; it is built with this entry's
						// link and name, and the static DataClient.url is logged right after.
						new DataClient(links.getJSONObject(position).getString("link"), links.getJSONObject(position).getString("name"));

						Log.i("Active", links.toString());
						Log.i("Active", DataClient.url);

						configs = context.getSharedPreferences("CONFIGS", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = configs.edit();

						// Stored as one string so the chosen active entry persists with the list.
						editor.putString("links", links.toString());
						editor.apply();
						editor.commit();

						// The listener is called only after the preferences have been written.
						listener.linkSelected(position);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
			}
		}
	}
}
