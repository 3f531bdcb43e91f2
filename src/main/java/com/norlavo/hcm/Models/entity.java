package com.norlavo.hcm.Models;

import org.json.JSONObject;

/**
 * A customer or supplier row of the 22:0 or 24:0 read. id is the row's key, all digits, and is
 * sent back as entity_id.
 */
public class entity {
    public String id;
    public String entity_name;

    public entity(JSONObject row) {
        id = row.optString("keyfield");
        entity_name = row.optString("entity_name");
    }
}
