/*
 * Fills a grid with a moment's pictures. Each cell is an ImageView, as wide as its column and 100
 * dp tall, cropped to fill. Glide loads it from the server's thumbnail folder by pic_name.
 * StatusExpandAdapter makes one of these for each child row that has pictures.
 */
package com.dratatec.topics.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.service.GetServerUrl;
import com.dratatec.topics.tools.util.DisplayUtils;

import java.util.ArrayList;

/**
 * A moment's pictures: the thumbnails from the server's upload/thumbnail/<pic_name>.
 */
public class ListItem_GridViewAdapter extends BaseAdapter {
    private final Activity mContext;
    /**
     * This is the moment's own pics list, held by reference, not a copy.
     */
    private final ArrayList<MomentInfo.MomentPhotoInfo> pics;

    public ListItem_GridViewAdapter(Activity context, ArrayList<MomentInfo.MomentPhotoInfo> pics) {
        mContext = context;
        this.pics = pics;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public MomentInfo.MomentPhotoInfo getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps the size and scale type it got when first made. Only the image
        // changes below.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            // The 100 dp height is converted to pixels for the screen density, so rows stay even
            // whatever each picture's shape. CENTER_CROP fills the cell and clips the overflow.
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(mContext, 100)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Glide.with(mContext).load(GetServerUrl.getUrl() + "/upload/thumbnail/" + getItem(position).getPic_name()).into(imageView);
        return imageView;
    }
}
