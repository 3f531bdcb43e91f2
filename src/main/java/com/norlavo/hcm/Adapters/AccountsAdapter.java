/*
 * Binds a JSON array of account records to RecyclerView rows, one row per array element. The
 * dashboard flag given at construction picks either the dashboard layout or the full account
 * layout for every row. Each row shows the account number, product name, current and available
 * balances and currency symbol from its record.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountHolder> {

    /**
     * Each element is an object with string fields account_number, product_name, current_balance,
     * available_balance and currency_symbol; null means no rows.
     */
    JSONArray data;
    Context context;
    boolean dashboard;

    public AccountsAdapter(Context context, JSONArray data, boolean dashboard) {
        this.context = context;
        this.data = data;
        this.dashboard = dashboard;
    }

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (dashboard) {
            view = LayoutInflater.from(context).inflate(R.layout.account_item_dash, parent, false);
        } else
            view = LayoutInflater.from(context).inflate(R.layout.account_item, parent, false);
        return new AccountHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
        try {
            // Fields are set in order, so a record that lacks a key stops at that key. Fields set
            // before it show the new record, and the exception is only logged.
            JSONObject jsonObject = data.getJSONObject(position);
            holder.number.setText(jsonObject.getString("account_number"));
            holder.product.setText(jsonObject.getString("product_name"));
            holder.balance.setText(jsonObject.getString("current_balance"));
            holder.availableBalance.setText(jsonObject.getString("available_balance"));
            holder.currency.setText(jsonObject.getString("currency_symbol"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        if (data != null) {
            return data.length();
        } else return 0;
    }

    class AccountHolder extends RecyclerView.ViewHolder {
        TextView number, product, currency, availableBalance, balance;

        public AccountHolder(@NonNull View itemView) {
            super(itemView);
            // Both layouts must contain all five view ids, since one holder class serves both.
            number = itemView.findViewById(R.id.account_number);
            product = itemView.findViewById(R.id.account_product);
            currency = itemView.findViewById(R.id.account_currency);
            availableBalance = itemView.findViewById(R.id.account_available_balance);
            balance = itemView.findViewById(R.id.account_balance);

        }
    }
}
