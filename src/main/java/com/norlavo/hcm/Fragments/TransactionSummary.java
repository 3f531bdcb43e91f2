/*
 * Shows the summary step of a transaction: a total, a list of the chosen items and, for credit
 * sales or purchases, a client picker and a paid-amount field. onCreate asks the host
 * FragPagerInterface to set up the selection and compute the total before any view exists.
 * onViewCreated then shows that total and binds the list. Complete passes any credit details to
 * the host and then calls makeTransaction; cancel calls cancelTransaction.
 */
package com.norlavo.hcm.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Adapters.ClientAdapter;
import com.norlavo.hcm.Adapters.TransactionSummaryAdapter;
import com.norlavo.hcm.Interfaces.FragPagerInterface;
import com.norlavo.hcm.R;

public class TransactionSummary extends Fragment implements View.OnClickListener {
    Context context;
    public TextView total;
    FragPagerInterface fragPagerInterface;
    RecyclerView rv;
    public TransactionSummaryAdapter transactionSummaryAdapter;
    LinearLayoutManager lm;
    Button complete, cancel;
    AppCompatSpinner entities;
    CardView creditDetails;
    EditText amount;
    public TransactionSummary() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        fragPagerInterface = (FragPagerInterface) context;
        // The selection is set up before the total is calculated. Both run once here, so the total
        // shown reflects the selection when the fragment is created.
        fragPagerInterface.initializeSelected();
        fragPagerInterface.calculateTotal();
        transactionSummaryAdapter = new TransactionSummaryAdapter(context);
        lm = new LinearLayoutManager(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        entities = view.findViewById(R.id.entitySpinner);
        creditDetails = view.findViewById(R.id.entityCardView);
        // The client picker and amount field are only set up when a credit flag is set; in other
        // modes amount stays null.
        if (fragPagerInterface.isCreditPurchase()||fragPagerInterface.isCreditSale()){
            creditDetails.setVisibility(View.VISIBLE);
            amount = view.findViewById(R.id.transactionAmount);
            ClientAdapter clientAdapter = new ClientAdapter(context,fragPagerInterface.getEntities());
            entities.setAdapter(clientAdapter);
        }

        total = view.findViewById(R.id.summaryTotal);
        // Two decimals, as on the item cards: 10000000 shows as "10000000.00".
        total.setText(String.format("%.2f", fragPagerInterface.getTotal()));
        rv = view.findViewById(R.id.summaryRecycler);
        rv.setLayoutManager(lm);
        rv.setAdapter(transactionSummaryAdapter);
        cancel = view.findViewById(R.id.cancelTransaction);
        cancel.setOnClickListener(this);
        complete = view.findViewById(R.id.completeTransaction);
        complete.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transaction_summary_layout,container,false);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.completeTransaction){
            // This is the same credit check as in onViewCreated, so amount is only read when it
            // was bound. getSelectedItemId returns the id the ClientAdapter reports for the chosen
            // row, or AdapterView.INVALID_ROW_ID if nothing is selected. The amount goes to the
            // host as raw, unparsed text.
            if (fragPagerInterface.isCreditSale() || fragPagerInterface.isCreditPurchase()){
                fragPagerInterface.returnEntity(entities.getSelectedItemId());
                fragPagerInterface.returnPaidAmount(amount.getText().toString());
            }
            // makeTransaction runs in both credit and non-credit modes, after any credit details
            // have been passed to the host.
            fragPagerInterface.makeTransaction();
        }
        if (v.getId()==R.id.cancelTransaction){
            fragPagerInterface.cancelTransaction();
        }
    }
}
