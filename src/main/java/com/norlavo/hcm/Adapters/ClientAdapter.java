/*
 * Feeds a list of client entities to an AdapterView such as a spinner, showing each entity_name in
 * both the closed view and the drop-down list. Item ids come from parsing each entity's id string.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavo.hcm.Models.entity;
import com.norlavo.hcm.R;

import java.util.ArrayList;

public class ClientAdapter extends BaseAdapter {
    ArrayList<entity> Clients;
    Context context;

    public ClientAdapter(Context applicationContext, ArrayList<entity> clients) {
        Clients = clients;
        context = applicationContext;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // The drop-down layout's root must be a TextView, because the next line casts it. A new
        // view is inflated on each call instead of reusing convertView.
        convertView = LayoutInflater.from(context).inflate(R.layout.my_drop_down_view, null);
        ((TextView) convertView).setText(Clients.get(position).entity_name);
        return convertView;
    }

    @Override
    public int getCount() {
        return Clients.size();
    }

    @Override
    public Object getItem(int position) {
        return Clients.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id string must be a decimal int: "42" gives 42, while a non-numeric or out-of-range
        // value throws NumberFormatException.
        return Integer.parseInt(Clients.get(position).id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.client_adapter_item, null);
        ((TextView) view.findViewById(R.id.clientName)).setText(Clients.get(position).entity_name);

        return view;
    }
}
