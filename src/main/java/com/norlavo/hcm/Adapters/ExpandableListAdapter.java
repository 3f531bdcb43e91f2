/*
 * Builds a two-level menu for an ExpandableListView from header models and a map from each header
 * to its child models. A header with no map entry has no children and shows no drop-down arrow.
 * Groups and children are read by position through headerList and the map. Every view is inflated
 * fresh from the submenu and submenuitem layouts.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavo.hcm.Models.MenuModel;
import com.norlavo.hcm.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    Context context;
    List<MenuModel> headerList;
    /**
     * Looked up by MenuModel keys, so entries must be found through the header objects that
     * headerList holds, or through objects equal to them.
     */
    HashMap<MenuModel, List<MenuModel>> childList;

    public ExpandableListAdapter(Context context, List<MenuModel> headerList,
                                 HashMap<MenuModel, List<MenuModel>> childList) {
        this.context = context;
        this.childList = childList;
        this.headerList = headerList;
    }

    @Override
    public int getGroupCount() {
        return this.headerList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header without a map entry counts as zero children instead of failing.
        if (childList.get(this.headerList.get(groupPosition)) == null) return 0;
        return this.childList.get(this.headerList.get(groupPosition)).size();
    }

    @Override
    public MenuModel getGroup(int groupPosition) {
        return this.headerList.get(groupPosition);
    }

    @Override
    public MenuModel getChild(int groupPosition, int childPosition) {
        // Expects a header that has a map entry. Headers without one report 0 children, so the
        // list asks for no children of theirs.
        return this.childList.get(this.headerList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group reports id 0; because hasStableIds returns false, the list does not depend
        // on these ids.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is its Key field.
        return this.childList.get(this.headerList.get(groupPosition)).get(childPosition).Key;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.submenu, null);

        ImageView mDropDown= view.findViewById(R.id.dropdown);

        // The arrow shows whenever a map entry exists, even for an empty child list; otherwise the
        // layout's own visibility applies.
        if(childList.get(headerList.get(groupPosition)) != null){
            mDropDown.setVisibility(View.VISIBLE);
        }

        TextView menuName = view.findViewById(R.id.info);
        menuName.setText(getGroup(groupPosition).menuName);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.submenuitem, null);

        TextView menuName = view.findViewById(R.id.info);
        menuName.setText(getChild(groupPosition, childPosition).menuName);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
