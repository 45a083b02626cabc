/*
 * Drives an ExpandableListView of a user's moments. Groups are GroupStatusEntity headers and
 * children are ChildStatusEntity rows. Each child view parses the JSON in completeTime with Gson
 * into a MomentInfo, then fills its time, text and a nested picture grid backed by
 * ListItem_GridViewAdapter. refresh swaps in a whole new group list and redraws.
 */
package com.dratatec.topics.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dratatec.topics.R;
import com.dratatec.topics.entity.ChildStatusEntity;
import com.dratatec.topics.entity.GroupStatusEntity;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.view.MyGridView;
import com.google.gson.Gson;

import java.util.List;

/**
 * A user's moments grouped by date: a group is a date, a child a moment, whose completeTime holds
 * the MomentInfo as JSON.
 */
public class StatusExpandAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private List<GroupStatusEntity> groups;
    /**
     * One Gson instance is reused for every row's parse.
     */
    private final Gson gson = new Gson();

    public StatusExpandAdapter(Context context, List<GroupStatusEntity> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * Replaces the old list entirely rather than merging into it. notifyDataSetChanged then makes
     * the list ask for counts and views again.
     */
    public void refresh(List<GroupStatusEntity> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildList().size();
    }

    @Override
    public GroupStatusEntity getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public ChildStatusEntity getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.status_expand_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.status_group_name)).setText(getGroup(groupPosition).getGroupName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.status_expand_child_item, parent, false);
        }
        // The moment is parsed again each time the row is drawn. No parsed result is kept between
        // calls.
        MomentInfo moment = gson.fromJson(getChild(groupPosition, childPosition).getCompleteTime(), MomentInfo.class);
        // The time of day: the part of m_create_time after the date.
        ((TextView) convertView.findViewById(R.id.status_child_time)).setText(moment.getM_create_time().substring(11));
        ((TextView) convertView.findViewById(R.id.status_child_txt)).setText(moment.getM_txt());
        MyGridView gridView = (MyGridView) convertView.findViewById(R.id.status_child_gridview);
        // The grid is hidden when there are no pictures and made visible again otherwise. A
        // recycled row may still carry another moment's visibility, so both branches must set it.
        if (moment.getPics().isEmpty()) {
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            // At most three columns: one picture spans the width, two share it, and four or more
            // wrap into rows of three.
            gridView.setNumColumns(Math.min(moment.getPics().size(), 3));
            // The cast requires the context given to the constructor to be an Activity.
            gridView.setAdapter(new ListItem_GridViewAdapter((Activity) context, moment.getPics()));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children answer false here, so taps on a moment row fire no child click.
        return false;
    }
}
