/*
 * Shows one record as a list of labelled fields. title is an array of field descriptors, each
 * giving a label, the key of its value and an optional raw flag. value holds the record as its
 * first element. Each row shows the descriptor's label and the record's value under that key,
 * rendered as HTML when raw is true.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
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

public class FormViewAdapter extends RecyclerView.Adapter<FormViewAdapter.FVHolder> {
    Context context;
    JSONArray title, value;

    public FormViewAdapter(Context c, JSONArray t, JSONArray v) {
        context = c;
        title = t;
        value = v;
        // Both arrays must be non-null here, since toString is called on each.
        Log.d("adapter data", value.toString());
        Log.d("adapter title", title.toString());
    }

    @NonNull
    @Override
    public FVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.form_view_item, parent, false);
        return new FVHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FVHolder holder, int position) {
        try {
            JSONObject object = title.getJSONObject(position);
            holder.title.setText(object.getString("title"));
            Log.d("temp object", object.toString());
            // For example, descriptor {"title":"Status","name":"state"} with value
            // [{"state":"open"}] gives the row Status / open. A missing or false raw shows the
            // text as is, while raw true parses it as HTML.
            if (object.has("raw")) {
                if (object.getBoolean("raw")) {
                    holder.text.setText(Html.fromHtml(value.getJSONObject(0).getString(object.getString("name"))));
                } else {
                    holder.text.setText(value.getJSONObject(0).getString(object.getString("name")));
                }
            } else {
                holder.text.setText(value.getJSONObject(0).getString(object.getString("name")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A recycled holder must not keep another row's value.
            holder.text.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the descriptors, not the keys of the record.
        if (title != null)
            return title.length();
        else return 0;
    }

    class FVHolder extends RecyclerView.ViewHolder {
        TextView title, text;

        public FVHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.formViewTitle);
            text = itemView.findViewById(R.id.formViewValue);
        }
    }
}
