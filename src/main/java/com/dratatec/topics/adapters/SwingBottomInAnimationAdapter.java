/*
 * Wraps another BaseAdapter and passes count, items, ids and data observers straight through to
 * it. getView adds a slide-in animation for any position past the highest one animated so far. The
 * row starts the list's full height lower and rises over 400 ms. Rows seen again when scrolling
 * back are not animated. setListView must be called first, as nothing animates while listView is
 * null.
 */
package com.dratatec.topics.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Decorates an adapter: each row slides in from the bottom of the list the first time it shows.
 */
public class SwingBottomInAnimationAdapter extends BaseAdapter {
    private static final long DURATION = 400;
    private final BaseAdapter decorated;
    private ListView listView;
    /**
     * Starts at -1 so position 0 animates first. It is never reset, so a data change does not
     * replay animations on rows already shown.
     */
    private int lastAnimatedPosition = -1;

    public SwingBottomInAnimationAdapter(BaseAdapter decorated) {
        this.decorated = decorated;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return decorated.getCount();
    }

    @Override
    public Object getItem(int position) {
        return decorated.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return decorated.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = decorated.getView(position, convertView, parent);
        if (position > lastAnimatedPosition && listView != null) {
            lastAnimatedPosition = position;
            // The y offset goes from the list height to 0. For example, in a 1200 px list a row
            // starts 1200 px below its place and slides up.
            TranslateAnimation animation = new TranslateAnimation(0, 0, listView.getHeight(), 0);
            animation.setDuration(DURATION);
            view.startAnimation(animation);
        }
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are registered on the wrapped adapter, so its notifyDataSetChanged reaches the
        // ListView directly.
        decorated.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        decorated.unregisterDataSetObserver(observer);
    }
}
