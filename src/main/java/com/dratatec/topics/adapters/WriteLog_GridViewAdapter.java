/*
 * Shows a grid of drawables in which every cell except the last has a delete button. Pressing
 * delete removes that drawable from the grid's list and removes the matching entries from
 * CheeseDetailActivity's static needToUpLoadImageFiles and mSelectPath, then redraws the grid. The
 * three collections must stay aligned for the index arithmetic in the delete handler to pick the
 * right path.
 */
package com.dratatec.topics.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dratatec.topics.R;
import com.dratatec.topics.ui.CheeseDetailActivity;

import java.util.ArrayList;

public class WriteLog_GridViewAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Shared by reference with the caller, and its last element is treated as a cell with no
     * delete button.
     */
    ArrayList<Drawable> gridViewData;
    private LayoutInflater inflater;

    public WriteLog_GridViewAdapter(Context c, ArrayList<Drawable> data) {
        mContext = c;
        gridViewData = data;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return gridViewData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers work with positions rather than items.
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            View view = inflater.inflate(R.layout.writelog_gridviewitem, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.writeLog_GridViewItem_imageView);
            ImageView deleteButton = (ImageView) view.findViewById(R.id.writeLog_GridViewItem_deleteButton);


            viewHolder.imageView = imageView;
            viewHolder.deleteButton = deleteButton;
            convertView = view;
            convertView.setTag(viewHolder);


        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.imageView.setImageDrawable(gridViewData.get(position));
        // With four drawables, the cell at position 3 hides its delete button and positions 0 to 2
        // show it.
        if (position == gridViewData.size() - 1) {
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        }

        // The listener is rebuilt on each bind so that it captures this cell's current position.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheeseDetailActivity.needToUpLoadImageFiles.remove(gridViewData.get(position));
                // This index reads the grid in reverse order and leaves out the last cell. With
                // four drawables, position 0 maps to index 2 and position 2 maps to index 0. It
                // has to be computed before the removal below, which shrinks the size.
                CheeseDetailActivity.mSelectPath.remove(gridViewData.size() - 2 - position);
                gridViewData.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }


    private class ViewHolder {
        ImageView imageView = null;
        ImageView deleteButton = null;
    }
}
