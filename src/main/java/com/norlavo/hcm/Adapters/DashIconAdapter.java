/*
 * Shows dashboard shortcuts from a JSON array whose items have title, icon and view fields, and
 * opens the matching screen on a tap. Binding resolves the icon name to a drawable in this package
 * and shows the title. A tap reads the item's view link. "1:0" starts AttendanceActivity directly,
 * and any other link goes to DataClient.StartIntent with the access token and the UI handler given
 * at construction.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Activities.AttendanceActivity;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashIconAdapter extends RecyclerView.Adapter<DashIconAdapter.iconHolder> {
    JSONArray data;
    Context context;
    String accessToken;
    /**
     * Passed unchanged to DataClient.StartIntent.
     */
    Handler uiHandler;

    public DashIconAdapter(Context context, JSONArray d, String token, Handler handler) {
        this.context = context;
        data = d;
        accessToken = token;
        uiHandler = handler;
    }

    @NonNull
    @Override
    public iconHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.icon_item, parent, false);
        return new iconHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull iconHolder holder, int position) {
        try {
            JSONObject object = data.getJSONObject(position);
            holder.title.setText(object.getString("title"));
            // icon holds a drawable resource name, e.g. "ic_sales" resolves to the id of
            // R.drawable.ic_sales. It must match a drawable in this package, because an unknown
            // name resolves to 0.
            int drawable = context.getResources().getIdentifier(object.getString("icon"), "drawable", context.getPackageName());
            holder.icon.setImageDrawable(context.getResources().getDrawable(drawable));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        if (data != null)
            return data.length();
        else
            return 0;
    }

    class iconHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;
        LinearLayout iconButton;

        public iconHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.dashHolderSRC);
            title = itemView.findViewById(R.id.dashHolderTitle);

            iconButton = itemView.findViewById(R.id.iconButton);
            iconButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows items that have moved since
            // binding.
            int position = getAdapterPosition();

            // The token goes into the map before the link is known, so every StartIntent call
            // carries it.
            HashMap<String, String> info = new HashMap<>();
            info.put("accessToken", accessToken);
            String viewLink = null;

            try {
                JSONObject object = data.getJSONObject(position);
                viewLink = object.getString("view");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An item without a view, or a click before the item has a position, opens nothing.
            if (v.getId() == R.id.iconButton && viewLink != null) {
                if (viewLink.equals("1:0")) {
                    // The attendance screen gets the token as its accessToken extra and is started
                    // without going through DataClient.
                    Intent attendance = new Intent(context, AttendanceActivity.class);
                    attendance.putExtra("accessToken", accessToken);
                    context.startActivity(attendance);
                } else {
                    info.put("viewLink", viewLink);
                    Log.e("viewlink", viewLink);
                    DataClient.StartIntent(context, info, uiHandler);
                }
            }
        }
    }
}
