/*
 * Lists Bluetooth devices in a RecyclerView and reports taps through the BluetoothTools callback.
 * Each row shows a device name. A tap on the name passes the row's adapter position to
 * deviceSelected, so the position indexes the same list that the adapter was given.
 */
package com.norlavo.hcm.Adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Interfaces.BluetoothTools;
import com.norlavo.hcm.R;

import java.util.ArrayList;

public class BluetoothAdapter extends RecyclerView.Adapter<BluetoothAdapter.btItem> {
    BluetoothTools tools;
    ArrayList<BluetoothDevice> devices;
    Context context;

    public BluetoothAdapter(Context context, ArrayList<BluetoothDevice> devices, BluetoothTools tools) {
        this.context = context;
        this.devices = devices;
        this.tools = tools;
    }

    @NonNull
    @Override
    public btItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.bt_item, parent, false);
        return new btItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull btItem holder, int position) {
        // A device with a null or empty name is shown with a placeholder label rather than a blank
        // row.
        String name = devices.get(position).getName();
        if (name == null || name.isEmpty()) {
            name = "Unknown/ Private device";
        }
        holder.name.setText(name);
    }

    @Override
    public int getItemCount() {
        if (devices != null) {
            return devices.size();
        } else return 0;
    }

    public class btItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;

        public btItem(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.btName);
            // Clicks are taken from the name view, and the holder is its listener.
            name.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btName) {
                // getAdapterPosition is -1 (NO_POSITION) while the row is being removed or not yet
                // laid out; that value is passed on unchanged.
                tools.deviceSelected(getAdapterPosition());
            }
        }
    }
}
