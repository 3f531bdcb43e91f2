/*
 * Turns a JSON array of row objects and a JSON array of column descriptors, each with a "name" and
 * a "title", into Record objects whose fields are keyed by display title. The constructor reads
 * both arrays once. Each Record calls getTitle on its enclosing model, so only row keys that the
 * format names are kept. Entries that fail to parse have their stack trace printed and are
 * skipped.
 */
package com.norlavo.hcm.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableModel {

    public JSONArray format;
    JSONArray data;
    String tableName;
    public ArrayList<Record> Records;
    public ArrayList<String> titles;

    public TableModel(JSONArray data,JSONArray format) {
        this.data = data;
        this.format = format;


        titles = new ArrayList<>();

        Records = new ArrayList<>();

        // Entries that are not JSON objects throw inside the try and are skipped, so Records can
        // hold fewer items than data.
        for (int i = 0; i <this.data.length() ; i++) {
            try {
                JSONObject obj = this.data.getJSONObject(i);

                Records.add(new Record(obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A descriptor without a "title" is skipped, so titles can be shorter than format and
        // their indexes need not line up.
        for (int i = 0; i <this.format.length() ; i++) {
            try {
                JSONObject obj = this.format.getJSONObject(i);

                titles.add(obj.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Scans format in order and returns the title of the first descriptor whose "name" matches, or
     * null when none does; Record relies on that null to drop keys absent from the format.
     */
    String getTitle(String name){
        for (int i = 0; i <format.length() ; i++) {
            try {
                JSONObject obj = format.getJSONObject(i);

                if(obj.getString("name").equals(name)){
                    return obj.getString("title");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public class Record{
        JSONObject row;
        public ArrayList<RowField> rowFields;
        public String ID;

        /**
         * Example: format [{"name":"qty","title":"Quantity"}] and row {"qty":"3","keyfield":"7"}
         * give ID "7" and one field Quantity=3; "keyfield" becomes a field only if the format also
         * names it.
         */
        Record(JSONObject row) {
            this.row = row;

            rowFields = new ArrayList<>();


            String title;
            String data;
            try {
                ID = row.has("keyfield")?row.getString("keyfield"):null;
                JSONArray field_names = row.names();
                for (int i = 0; i <field_names.length() ; i++) {
                    title = getTitle(field_names.getString(i));
                    if(title != null) {
                        // Numbers and booleans are read as their text; the first JSONException
                        // ends the loop and drops the remaining fields.
                        data = row.getString(field_names.getString(i));
                        rowFields.add(new RowField(title, data));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Linear search that returns the first field with that title, or null if the row had none.
         */
        public String getDataFromTitle(String title){
            for (int i = 0; i <rowFields.size() ; i++) {
                RowField tempField = rowFields.get(i);
                if(tempField.title.equals(title))
                    return tempField.data;
            }
            return null;
        }


        public class RowField{

            public String title;
            public String data;

            RowField(String title, String data) {
                this.title = title;
                this.data = data;
            }

            @Override
            public String toString() {
                return "\nTitle\t"+title+"\nData\t"+data;

            }
        }
    }



}
