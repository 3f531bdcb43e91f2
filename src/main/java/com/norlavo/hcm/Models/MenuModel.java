/*
 * Builds a menu tree from JSON. An object with a "submenu" array becomes a parent whose children
 * are built recursively through getChildList. Any other object is a leaf that carries an integer
 * "key".
 */
package com.norlavo.hcm.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuModel {
    public List<MenuModel> childList = new ArrayList<>();
    public String menuName;
    public boolean hasChildren;
    /**
     * Stays -1 for parents, because only leaves read "key".
     */
    public int Key = -1;
    JSONArray childObjects;
    public MenuModel(JSONObject menu){
        childObjects = new JSONArray();
        try {
            menuName = menu.getString("name");
            if (menu.has("submenu")) {
                hasChildren = true;
                childObjects = menu.getJSONArray("submenu");
                getChildList();
            } else
                Key = menu.getInt("key");
        } catch (JSONException e) {
            // A missing name or key is only logged, leaving a partly filled node.
            e.printStackTrace();
        }

    }
    public void getChildList(){
        try {
            for (int i = 0; i < childObjects.length(); i++) {
                JSONObject menuObject = childObjects.getJSONObject(i);
                MenuModel menuModel = new MenuModel(menuObject);
                childList.add(menuModel);
            }
        } catch (JSONException e) {
            // A bad child stops the loop, so the children built before it are kept.
            e.printStackTrace();
        }
    }

}
