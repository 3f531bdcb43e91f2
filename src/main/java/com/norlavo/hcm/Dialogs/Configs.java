/*
 * Builds the server picker dialog. It loads the saved server list from the CONFIGS preferences,
 * merges in a fixed set of default name-to-URL entries, shows the list in a RecyclerView and puts
 * the active entry's link and name in two labels. The add button appends a user entry, saves the
 * whole array back under the links key, then hands the adapter to the host through
 * updateArray.insert. Picking a row through linkSelected changes only the two labels. The host
 * context must implement updateArray, since the constructor casts it.
 */
package com.norlavo.hcm.Dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Adapters.LinkRecycler;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configs extends AlertDialog implements LinkRecycler.OnItemClickListener{

    View v;
    TextInputLayout editLink,editName;
    Button addLink,close;
    /**
     * Array of objects with name, link and active keys; it is the list given to the adapter and
     * the one the add button appends to and saves.
     */
    JSONArray linksArray;
    TextView activeLink,linkName;
    RecyclerView Links;
    SharedPreferences configs;
    String linksString;
    LinkRecycler LR;
    Context context;
    updateArray UA;

    public Configs(@NonNull Context context) {
        super(context);
        this.context = context;
        // The cast throws ClassCastException if the context does not implement updateArray.
        UA = (updateArray) context;
        v = LayoutInflater.from(context).inflate(R.layout.link_layout,null);
        editLink = v.findViewById(R.id.linkEditText);
        editName = v.findViewById(R.id.linkNameEditText);
        addLink = v.findViewById(R.id.addServer);
        linksArray = new JSONArray();
        // Defaults are keyed by display name; HashMap iteration has no fixed order, so defaults
        // enter linksArray in an unspecified order, not the order of these puts.
        Map<String,String> links = new HashMap<>();
        links.put("HCM KE", "https://hr01.example/dataserver");
        links.put("NorlaVo", "https://hr02.example/dataserver");
        links.put("JBL", "https://hr03.example/dataserver");
        links.put("SOL", "https://hr04.example/dataserver");
        links.put("MSK", "https://hr05.example/dataserver");
        links.put("VA", "https://hr06.example/dataserver");
        links.put("PFSA", "https://hr07.example/dataserver");
        links.put("UEAB", "https://hr08.example/dataserver");
        links.put("Afrinov", "https://hr09.example/dataserver");
        links.put("EBS", "https://hr10.example/dataserver");
        links.put("HS", "https://hr11.example/dataserver");
        links.put("IBS", "https://hr12.example/dataserver");
        links.put("MNA", "https://hr13.example:9001/dataserver");
        links.put("CCL", "https://hr14.example/dataserver");
        links.put("EAGLE", "https://hr15.example/dataserver");
        links.put("ZKE", "https://hr16.example/dataserver");
        links.put("AF", "https://hr17.example/dataserver");
        links.put("YOO", "https://hr18.example/dataserver");

        addLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getEditText().getText().toString();
                String link = editLink.getEditText().getText().toString();
                Log.e("CONFIG","Button Pressed"+link+"  "+name);
                // The single | evaluates both sides; an entry is added when either the name or the
                // link is non-empty, so one of the two may be blank.
                if (!link.isEmpty() | !name.isEmpty()){
                    JSONObject of = new JSONObject();
                    try {
                        of.put("name",name);
                        of.put("link",link);
                        of.put("active",false);
                        // The listener appends to whatever linksArray holds at click time, which
                        // is the merged list built below, and writes the entire array, so the
                        // saved list then holds the defaults too.
                        configs = context.getSharedPreferences("CONFIGS",Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = configs.edit();
                        linksArray.put(of);
                        ed.putString("links",linksArray.toString());
                        ed.apply();
                        ed.commit();
                        // The labels show the new entry even though it is stored with active
                        // false.
                        activeLink.setText(of.getString("link"));
                        linkName.setText(of.getString("name"));
                        UA.insert(LR);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }
        });
         close = v.findViewById(R.id.close);


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setTitle("Servers");
        setView(v);
        activeLink = v.findViewById(R.id.currentLink);
        Links = v.findViewById(R.id.linkRecycler);
        linkName = v.findViewById(R.id.linkName);
        configs = context.getSharedPreferences("CONFIGS",Context.MODE_PRIVATE);
        // Null means nothing was saved yet; both null and a saved empty array fall back to the
        // full default set, with one fixed default key marked active and all others inactive.
        // Defaults built here are not written to preferences; only the add button saves.
        linksString = configs.getString("links",null);
        try {
            if (linksString != null){
                linksArray = new JSONArray(linksString);
                if (linksArray.length() == 0){
                    linksArray = new JSONArray();
                    for (String s: links.keySet()) {
                        JSONObject of = new JSONObject();
                        of.put("name",s);
                        of.put("link",links.get(s));
                        if (s.equals("HCM KE")){
                            of.put("active",true);
                        }else {
                            of.put("active",false);
                        }
                        linksArray.put(of);
                    }

                }else {
                    if (linksArray.length()>=1) {
                        System.out.println("BASE 2020 : "+linksArray.length());
                        // add default servers that are missing from the stored list
                        for (String nm : links.keySet()) {
                            // Matching is by name only, so a stored entry with a default's name
                            // keeps its stored link and active flag. Example: a saved array
                            // holding one custom-named entry plus the 18 defaults gives 19
                            // entries.
                            boolean stored = false;
                            for (int i = 0; i < linksArray.length(); i++) {
                                if (nm.equals(linksArray.getJSONObject(i).getString("name"))) {
                                    stored = true;
                                    break;
                                }
                            }
                            if (!stored){
                                JSONObject of = new JSONObject();
                                of.put("name",nm);
                                of.put("link",links.get(nm));
                                if (nm.equals("HCM KE")){
                                    of.put("active",true);
                                }else {
                                    of.put("active",false);
                                }
                                linksArray.put(of);
                            }
                        }
                    }
                }
            }else {
                 linksArray = new JSONArray();
                for (String s: links.keySet()) {
                    JSONObject of = new JSONObject();
                    of.put("name",s);
                    of.put("link",links.get(s));
                    if (s.equals("HCM KE")){
                        of.put("active",true);
                    }else {
                        of.put("active",false);
                    }
                    linksArray.put(of);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first entry with active true sets the labels and is passed to a new DataClient,
        // whose instance is not kept. An entry without an active key throws, is caught, and the
        // loop goes on. With no active entry the labels keep their layout text.
        for (int i = 0; i < linksArray.length(); i++) {
        try {
            JSONObject item = linksArray.getJSONObject(i);
            if (item.getBoolean("active")){
                activeLink.setText(item.getString("link"));
                linkName.setText(item.getString("name"));
                new DataClient(item.getString("link"), item.getString("name"));
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        }
        // Passing this as the listener routes row taps to linkSelected.
        LR = new LinkRecycler(context,linksArray,this);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        Links.setLayoutManager(llm);
        Links.setAdapter(LR);
    }

    @Override
    public void linkSelected(int pos) {
        // pos indexes linksArray; an out-of-range position throws JSONException, which is caught
        // and leaves the labels as they were. Active flags and saved preferences are not changed
        // here.
        try {
            JSONObject item = linksArray.getJSONObject(pos);
            activeLink.setText(item.getString("link"));
            linkName.setText(item.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host context; insert receives the list adapter right after a new entry is
     * saved.
     */
    public interface updateArray{
        void insert(LinkRecycler adapter);
        void delete(LinkRecycler adapter);

    }
}
