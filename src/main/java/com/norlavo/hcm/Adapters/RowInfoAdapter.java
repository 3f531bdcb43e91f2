/*
 * Shows each RowField of one record as a title and data pair inside a card. The list is held by
 * reference and read at bind time, so a null list shows no rows.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Models.TableModel;
import com.norlavo.hcm.R;

import java.util.ArrayList;

public class RowInfoAdapter extends RecyclerView.Adapter<RowInfoAdapter.InfoHolder>{
	ArrayList<TableModel.Record.RowField> rowFields;
	Context context;
	
	/**
	 * The context is used only to inflate layout_card_info for each holder.
	 */
	public RowInfoAdapter(Context contx, ArrayList<TableModel.Record.RowField> rf){
		context = contx;
		rowFields = rf;
	}
	
	@Override
	public InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.layout_card_info, parent, false);
		return new InfoHolder(v);
	}
	
	@Override
	public void onBindViewHolder(InfoHolder holder, int position) {

		TableModel.Record.RowField rf = rowFields.get(position);
		// Title goes to the name view and data to the data view, one pair per position.
		holder.name.setText(rf.title); holder.data.setText(rf.data);

	}

	@Override
	public int getItemCount() {
		return rowFields != null ? rowFields.size() : 0;
	}
	
	class InfoHolder extends RecyclerView.ViewHolder{
		TextView name;
		TextView data;
		public InfoHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.cardRowName);
			data = (TextView) itemView.findViewById(R.id.cardRowData);
		}
	}
}
