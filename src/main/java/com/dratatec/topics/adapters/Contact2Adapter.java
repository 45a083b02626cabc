/*
 * Feeds an ExpandableListView with the phone book. The constructor hands the keys and the contacts
 * map to AssortList, whose HashList gives one group per initial letter and, inside each group, the
 * map keys of that letter's contacts. Group views show the letter. Child views look the key up in
 * the map to show the name and phone. The map is kept by reference, so its entries must still
 * match the keys when rows are drawn.
 */
package com.dratatec.topics.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dratatec.topics.R;
import com.dratatec.topics.tools.AssortList;
import com.dratatec.topics.ui.ContactActivity;

import java.util.HashMap;
import java.util.List;

/**
 * The contacts grouped by first letter (see AssortList). A child is the contact's key in the map.
 */
public class Contact2Adapter extends BaseExpandableListAdapter {
    private final Context context;
    private final HashMap<String, Contact> contacts;
    private final AssortList assort;

    public Contact2Adapter(Context context, List<String> keys, HashMap<String, Contact> contacts, ContactActivity activity) {
        this.context = context;
        this.contacts = contacts;
        // Grouping and sorting happen only once, here. Later changes to the keys are not seen
        // until a new adapter is built.
        this.assort = new AssortList(keys, contacts);
    }

    /**
     * Lets callers find a group by letter, e.g. getHashList().indexOfKey("B") gives that group's
     * position, or -1 when no contact starts with B.
     */
    public AssortList getAssort() {
        return assort;
    }

    @Override
    public int getGroupCount() {
        return assort.getHashList().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return assort.getHashList().getValueListIndex(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return assort.getHashList().getKey(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return assort.getHashList().getValueListIndex(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is enough because hasStableIds answers false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.contact_group_letter)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_child_item, parent, false);
        }
        // getChild yields the map key, not the Contact. Every key is in the map, since AssortList
        // already read each key's name from it.
        Contact contact = contacts.get(getChild(groupPosition, childPosition));
        ((TextView) convertView.findViewById(R.id.contact_child_name)).setText(contact.getName());
        ((TextView) convertView.findViewById(R.id.contact_child_phone)).setText(contact.getPhone());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
