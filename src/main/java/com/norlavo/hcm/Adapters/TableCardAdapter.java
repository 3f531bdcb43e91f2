/*
 * Shows each record of a TableModel as a card whose inner RecyclerView lists that record's row
 * fields through a RowInfoAdapter. The constructor casts the context to TableInterface, so it
 * throws ClassCastException for any other context. The position field remembers which card last
 * had its menu icon clicked or long-clicked, or its context menu opened, so code handling a menu
 * choice can read getPosition(). Records are taken from tableModel.Records once, in the
 * constructor, so a later replacement of that list is not seen.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Interfaces.TableInterface;
import com.norlavo.hcm.Models.TableModel;
import com.norlavo.hcm.R;

import java.util.ArrayList;

public class TableCardAdapter extends RecyclerView.Adapter<TableCardAdapter.cardHolder> {
	Context context;
	ArrayList<TableModel.Record> records;
	TableModel tableModel;
	TableInterface tableInterface;
	/**
	 * Defaults to 0 until a card's menu or context menu is used.
	 */
	private int position;
	public int getPosition() {

		return position;

	}
	public void setPosition(int position) {

		this.position = position;

	}
	
	public TableCardAdapter(Context con, TableModel tableModel){
		context = con;
		this.tableModel = tableModel;
		records = tableModel.Records;
		tableInterface = (TableInterface) con;
	}
	
	@Override
	public cardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.e("Table model ", "OnCreateVie called");
		View v = LayoutInflater.from(context).inflate(R.layout.layout_card_row, parent, false);
		return new cardHolder(v);
	}

	
	@Override
	public long getItemId(int position) {
		// Used when stable ids are enabled; each record ID must parse as a long, e.g. "42" gives
		// 42, or NumberFormatException is thrown.
		return Long.parseLong(records.get(position).ID);
	}

	@Override
	public void onBindViewHolder(cardHolder holder, int position) {
		Log.e("Table model", "OnBind called");
		ArrayList<TableModel.Record.RowField> rfs = records.get(position).rowFields;
		// A new RowInfoAdapter is created on every bind for the record's fields.
		RowInfoAdapter adapter = new RowInfoAdapter(context, rfs);
		holder.recyclerView.setAdapter(adapter);

		holder.menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPosition(holder.getPosition());
			}
		});
		
		holder.menu.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setPosition(holder.getPosition());
				// Returning false leaves the long click unconsumed, so other long-click handling
				// can still run.
				return false;
			}
		});

	}

	@Override
	public void onViewRecycled(cardHolder holder) {
		holder.cardView.setOnLongClickListener(null);
		holder.cardView.setOnClickListener(null);
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		return records != null ? records.size() : 0;
	}
	
	class cardHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
		RecyclerView recyclerView;
		RelativeLayout cardView;
		ImageView menu;
		public cardHolder(View itemView) {
			super(itemView);
			LinearLayoutManager llm = new LinearLayoutManager(context);
			// Each card gets its own vertical LinearLayoutManager for its inner list.
			recyclerView = (RecyclerView)itemView.findViewById(R.id.cardRowRecycler); recyclerView.setLayoutManager(llm);
			cardView = (RelativeLayout) itemView.findViewById(R.id.tableCardContainer);
			// Long-pressing the card container opens a context menu, and its callback records this
			// card's position.
			cardView.setOnCreateContextMenuListener(this);
			menu = (ImageView)itemView.findViewById(R.id.rowMenu);
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo menuInfo) {
			setPosition(getAdapterPosition());
			// Group dividers exist only from API 28, so older devices skip the call.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
				m.setGroupDividerEnabled(true);
			}
		
			
		}
		
		
	}
}
