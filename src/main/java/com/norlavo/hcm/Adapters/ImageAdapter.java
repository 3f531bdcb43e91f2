/*
 * Shows every item held by the FragPagerInterface as a grid card with quantity, unit price, line
 * total, image, stock and name, and lets a tap on a card raise that item's quantity by one. The
 * adapter keeps no list of its own. The item count and each bound row are read from
 * fpi.getAllItems() at call time, so the cards change only when RecyclerView is told the data
 * changed. Taps go back through the interface, which checks stock, stores the new quantity and
 * recalculates the total.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Interfaces.FragPagerInterface;
import com.norlavo.hcm.Models.product;
import com.norlavo.hcm.R;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.imageItemHolder>{
	Context context;
	FragPagerInterface fragPagerInterface;
	LayoutInflater LI;
	
	public ImageAdapter(Context contx, FragPagerInterface fpi){
		context = contx;
		LI = LayoutInflater.from(contx);
		fragPagerInterface = fpi;
	}
	
	@Override
	public imageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LI.inflate(R.layout.item_grid_layout, parent, false);
		return new imageItemHolder(v);
	}
	
	@Override
	public void onBindViewHolder(imageItemHolder holder, int position) {
		product p = fragPagerInterface.getAllItems().get(position);
		
		holder.quantity.setText(Double.toString(p.quantity));
		holder.price.setText(Double.toString(p.price));
		// Line total rounded to two decimals, e.g. price 2.5 times quantity 3.0 shows "7.50";
		// String.format uses the default locale, so the separator may differ.
		holder.total.setText(String.format("%.2f", p.price * p.quantity));
		holder.image.setImageBitmap(p.image);
		// Items with for_stock false show "NA" rather than a stock figure.
		holder.stock.setText(p.for_stock ? Double.toString(p.stock) : "NA");
		holder.name.setText(p.name);
		
		// Dim stocked items that are out of stock or fully taken during a sale
		if((fragPagerInterface.isSale() || fragPagerInterface.isCreditSale()) && ((p.stock <= 0) || (p.stock <= p.quantity))  && p.for_stock){
			// With stock 3.0 and quantity 3.0 the card is dimmed because 3 <= 3; with quantity 2.0
			// it is not; outside a sale or credit sale no card is dimmed.
			holder.cardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#99000000")));
			
		}else{
			// The tint must be cleared because holders are recycled, so a reused card would
			// otherwise keep the dim tint of an earlier item.
			holder.cardView.setBackgroundTintList(null);
		}
	}
	
	@Override
	public int getItemCount() {
		return fragPagerInterface.getAllItems().size();
	}
	
	/**
	 * Only the card view is registered as a click target.
	 */
	public class imageItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView stock, name, quantity, price, total;
		ImageView image;
		CardView cardView;
		
		public imageItemHolder(View itemView) {
			super(itemView);
			stock = (TextView)itemView.findViewById(R.id.stockQuantity); name = (TextView)itemView.findViewById(R.id.itemName); quantity = (TextView)itemView.findViewById(R.id.itemQuantity); 
			cardView = (CardView)itemView.findViewById(R.id.itemCard); cardView.setOnClickListener(this);
			image = (ImageView) itemView.findViewById(R.id.itemImage);
			price = (TextView) itemView.findViewById(R.id.itemPrice);
			total = (TextView) itemView.findViewById(R.id.itemTotalPrice);
			
		}
		
		@Override
		public void onClick(View v) {
			// Position is read at click time, so it reflects inserts or removals made since the
			// row was bound.
			int position = getAdapterPosition();
			Double oldQuantity = Double.parseDouble(quantity.getText().toString());
			
			switch (v.getId()){
				case R.id.itemCard:
					// A tap adds one to the item's quantity, which the summary page may have
					// changed, e.g. 2.0 becomes 3.0. It is stored only if validateStock passes, and
					// the total is then recomputed.
					double newQuantity = fragPagerInterface.getAllItems().get(position).quantity + 1;
					
					if(fragPagerInterface.validateStock(position)){
						fragPagerInterface.updateAllQuantity(position, newQuantity);
						fragPagerInterface.calculateTotal();
					}
					break;
			}
		}
	}
}
