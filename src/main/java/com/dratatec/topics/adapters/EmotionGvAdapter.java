/*
 * Fills one page of the emoji picker. Each cell is a square ImageView, itemWidth on a side. Glide
 * loads it from the server's DefaultBQB folder, using the file name EmotionUtils gives for the
 * emoji's name. getItem answers that name.
 */
package com.dratatec.topics.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dratatec.topics.service.GetServerUrl;
import com.dratatec.topics.tools.util.EmotionUtils;

import java.util.List;

/**
 * One page of the emoji picker: each cell shows the emoji image from the server's
 * DefaultBQB/<file>; the item is the emoji's name.
 */
public class EmotionGvAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> emotionNames;
    private final int itemWidth;

    public EmotionGvAdapter(Context context, List<String> emotionNames, int itemWidth) {
        this.context = context;
        this.emotionNames = emotionNames;
        this.itemWidth = itemWidth;
    }

    @Override
    public int getCount() {
        return emotionNames.size();
    }

    @Override
    public String getItem(int position) {
        return emotionNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps the size and padding it got when made. Only new cells are set up,
        // so convertView must be an ImageView made here.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
            // Pads an eighth of the width on each side. For example, a 96 px cell gets 12 px of
            // padding, leaving 72 px for the image.
            imageView.setPadding(itemWidth / 8, itemWidth / 8, itemWidth / 8, itemWidth / 8);
        }
        // The emoji's name also serves as the content description, so accessibility services read
        // it aloud.
        imageView.setContentDescription(getItem(position));
        // Glide is bound again on every call, so a recycled cell switches to this position's
        // image.
        Glide.with(context).load(GetServerUrl.getUrl() + "/DefaultBQB/" + EmotionUtils.getBQBImgByName(getItem(position))).into(imageView);
        return imageView;
    }
}
