/*
 * Editable summary of the selected items, with quantity and price fields, plus, minus and delete
 * buttons, and a line total on each row. Rows are read from fpi.getSelectedItems() at call time;
 * the context must implement FragPagerInterface because the constructor casts it. Every edit or
 * button press is pushed back through setQuantity, setPrice, updateSelectedQuantity or
 * ItemDeleted, followed by calculateTotal. The adapter keeps no copy of the data.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Interfaces.FragPagerInterface;
import com.norlavo.hcm.Models.product;
import com.norlavo.hcm.R;

public class TransactionSummaryAdapter extends RecyclerView.Adapter<TransactionSummaryAdapter.summaryItemHolder>{
	Context context;
	FragPagerInterface fpi;
	
	public TransactionSummaryAdapter(Context context){
		this.context = context;
		fpi = (FragPagerInterface)context;
	}
	
	@Override
	public summaryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.transaction_summary_item, parent, false);
		return new summaryItemHolder(v);
	}
	
	@Override
	public void onBindViewHolder(final summaryItemHolder holder, int position) {
		product s = fpi.getSelectedItems().get(position);
		
		holder.quantity.setText(Double.toString(s.quantity));
		holder.price.setText(Double.toString(s.price));
		// Shows the stored total rather than recomputing price times quantity.
		holder.total.setText(Double.toString(s.total));
		// Kept only so beforeTextChanged can log it.
		holder.cursorPosition = s.cursorPosition;
		
		holder.name.setText(s.name);
		
		
		holder.quantity.addTextChangedListener(holder.quantityWatcher);
		holder.price.addTextChangedListener(holder.priceWatcher);
		
	}
	
	@Override
	public int getItemCount() {
		return fpi.getSelectedItems().size();
	}
	
	class summaryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView name, total;
		ImageView addQuantity,subtractQuantity, delete;
		EditText quantity, price;
		
		int cursorPosition;
		
		public summaryItemHolder(View itemView) {
			super(itemView);
			
			addQuantity = (ImageView) itemView.findViewById(R.id.addQuantity); addQuantity.setOnClickListener(this);
			subtractQuantity = (ImageView)itemView.findViewById(R.id.subtractQuantity); subtractQuantity.setOnClickListener(this);
			name = (TextView)itemView.findViewById(R.id.itemName); quantity = (EditText) itemView.findViewById(R.id.quantityEditText);
			total = (TextView) itemView.findViewById(R.id.itemTotalPrice);
			delete = (ImageView)itemView.findViewById(R.id.deleteSummaryItem); delete.setOnClickListener(this);
			price = (EditText) itemView.findViewById(R.id.itemPrice);
			
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// parseDouble throws on empty text; the quantity watcher rewrites empty or non-numeric
			// input to "0", so the field normally holds a number.
			Double oldQuantity = Double.parseDouble(quantity.getText().toString());
			
			
			// Before any button acts, the price typed in the row is stored, with empty text
			// counting as 0.0, and the total is recomputed.
			if(price.getText().toString() == null || price.getText().toString().isEmpty()){
				fpi.setPrice(position, 0.0);
			}else{
				fpi.setPrice(position, Double.parseDouble(price.getText().toString()));
			}
			fpi.calculateTotal();
			
			
			switch (v.getId()){
				case R.id.addQuantity:
					// Derived from the field rather than the model, e.g. "2.0" becomes 3.0; it is
					// stored only if validateQuantity accepts it.
					double newQuantity = Double.parseDouble(quantity.getText().toString()) + 1;
					
					if(fpi.validateQuantity(position, newQuantity)){
						fpi.updateSelectedQuantity(position, newQuantity);
						fpi.calculateTotal();
					}
					break;
				case R.id.subtractQuantity:
					// E.g. "2.0" becomes 1.0; validateQuantity decides whether a lowered value is
					// allowed.
					newQuantity = Double.parseDouble(quantity.getText().toString()) - 1;
					
					if(fpi.validateQuantity(position, newQuantity)){
						fpi.updateSelectedQuantity(position, newQuantity);
						fpi.calculateTotal();
					}
					break;
				case R.id.deleteSummaryItem:
					// The quantity is zeroed before the deletion is reported, and the total is
					// recomputed last.
					fpi.updateSelectedQuantity(position, 0.0);
					fpi.ItemDeleted(position);
					fpi.calculateTotal();
					break;
			}
		}
		
		/**
		 * One watcher per holder; its cached fields are scratch values reused on each change.
		 */
		TextWatcher quantityWatcher = new TextWatcher() {
			Double amount, tempPrice, tempTotal;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.e("Before text changed", "\ntext\t" + s + "\nStart\t" + start + "\nCount\t" + count + "\nafter\t" + after + "\ncursor\t" + cursorPosition);
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.e("On text changed", "\ntext\t" + s + "\nStart\t" + start + "\nCount\t"+count + "\nbefore\t" + before );
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
				try{
					// E.g. typing "2.5" sets amount to 2.5; if validateQuantity rejects it, the
					// field is set to "0.0", and that setText runs this watcher again with 0.0.
					amount = Double.parseDouble(s.toString());
					
					if(!fpi.validateQuantity(getAdapterPosition(), amount)){
						amount = 0.0; quantity.setText(Double.toString(amount));
					}
					// The line total uses the current price text, e.g. 2.5 times 4.0 shows 10.0.
					tempPrice = Double.parseDouble(price.getText().toString());
					tempTotal = amount * tempPrice; total.setText(Double.toString(tempTotal));
					
					// The model is updated last, after the field and the line total.
					fpi.setQuantity(getAdapterPosition(), amount);
				}catch (NumberFormatException e){
					// Text such as "" or "." is replaced by "0"; the replace fires this watcher
					// again, and then the zero quantity is stored here as well.
					s.replace(0, s.length(), "0");
					amount = 0.0;
					tempPrice = Double.parseDouble(price.getText().toString());
					tempTotal = amount * tempPrice; total.setText(Double.toString(tempTotal));
					fpi.setQuantity(getAdapterPosition(), amount);
				} catch (IllegalStateException e){
					//do nothing
				}
			}
		};
		
		/**
		 * Mirrors the quantity watcher for the price field, recomputing the line total and storing
		 * the price through fpi.
		 */
		TextWatcher priceWatcher = new TextWatcher() {
			Double tempPrice, amount, tempTotal;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try{
					tempPrice = Double.parseDouble(s.toString());
					// A typed negative such as "-5" is reset to 0.0, and setText fires this
					// watcher again with "0.0".
					if(tempPrice < 0){
						tempPrice = 0.0; price.setText(Double.toString(tempPrice));
						
					}
					amount = Double.parseDouble(quantity.getText().toString());
					tempTotal = tempPrice * amount;
					total.setText(Double.toString(tempTotal));
					
					// The model gets the price only after the field and the line total are
					// updated.
					fpi.setPrice(getAdapterPosition(), tempPrice);
				}catch(NumberFormatException e){
					// Empty or non-numeric price text is replaced by "0", and the line total
					// becomes zero.
					s.replace(0, s.length(), "0");
					tempPrice = 0.0;
					amount = Double.parseDouble(quantity.getText().toString());
					tempTotal = tempPrice * amount;
					total.setText(Double.toString(tempTotal));
					fpi.setPrice(getAdapterPosition(), tempPrice);
				}catch(IllegalStateException e){
					//do nothing
				}
			}
		};
		
		
	}
}
