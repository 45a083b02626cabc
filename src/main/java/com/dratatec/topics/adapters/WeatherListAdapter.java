/*
 * Binds Weather_data entries to rows that show the date, the weather text, the temperature, day
 * and night icons, and a KenBurnsView background chosen by testing the weather text. The rows
 * reuse views through a holder stored on each row's tag. The list is kept by reference: sorting
 * and adding change the caller's list, refreshing swaps it, and each of these redraws the rows.
 */
package com.dratatec.topics.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.dratatec.topics.R;
import com.dratatec.topics.tools.SortConvList;
import com.dratatec.topics.tools.json.entity.Weather_data;

import java.util.Collections;
import java.util.List;

public class WeatherListAdapter extends BaseAdapter {
    /**
     * Kept by reference, so sortConvList and addNewConversation change the caller's list.
     */
    List<Weather_data> mDatas;
    private Activity mContext;
    private double density;
    private int mDensityDPI;

    public WeatherListAdapter(Activity context, List<Weather_data> data) {
        mContext = context;
        mDatas = data;
    }

    /**
     * Sorts the entries in place with SortConvList and then redraws.
     */
    public void sortConvList() {
        SortConvList sortConvList = new SortConvList();
        Collections.sort(mDatas, sortConvList);
        notifyDataSetChanged();
    }

    /**
     * Puts the new entry at the top and moves the others down by one.
     */
    public void addNewConversation(Weather_data conv) {
        mDatas.add(0, conv);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list yields no rows, so getView is never asked for an item.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Weather_data getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Weather_data convItem = mDatas.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {


            convertView = LayoutInflater.from(mContext).inflate(R.layout.weather_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.datetime = (TextView) convertView.findViewById(R.id.weather_item_date);
            viewHolder.type = (TextView) convertView.findViewById(R.id.weather_item_type);
            viewHolder.temp=(TextView) convertView.findViewById(R.id.weather_item_temp);
            viewHolder.day = (ImageView) convertView.findViewById(R.id.weather_list_item_day);
            viewHolder.night = (ImageView) convertView.findViewById(R.id.weather_list_item_night);
            viewHolder.photo=(KenBurnsView) convertView.findViewById(R.id.weather_list_item_photo);

            // The holder stored on the tag lets recycled rows bind without repeated lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.datetime.setText(convItem.getDate());
        viewHolder.type.setText(convItem.getWeather());
        viewHolder.temp.setText(convItem.getTemperature());
        // The icons are set straight from bitmaps the entry already holds, and no decoding is done
        // here.
        viewHolder.day.setImageBitmap(convItem.getDayPicture());
        viewHolder.night.setImageBitmap(convItem.getNightPicture());
        // Each bind picks the background again, so a recycled row does not keep the previous
        // entry's picture.
        String weatherString=convItem.getWeather();
        if(weatherString.contains("")||weatherString.contains("")||weatherString.contains(""))
        {
            viewHolder.photo.setImageResource(R.drawable.weather_mai);
        }else if(weatherString.contains(""))
        {
            viewHolder.photo.setImageResource(R.drawable.weather_rain);
        }else if(weatherString.contains("") ||weatherString.contains(""))
        {
            viewHolder.photo.setImageResource(R.drawable.weather_mai);
        }else if(weatherString.contains(""))
        {
            viewHolder.photo.setImageResource(R.drawable.weather_snow);
        }else
        {
            // When none of the tests above matches, the weather_qing picture is the fallback.
            viewHolder.photo.setImageResource(R.drawable.weather_qing);
        }

        return convertView;
    }

    /**
     * Swaps in a new list reference and redraws.
     */
    public void refresh(List<Weather_data> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }
    private class ViewHolder {
        TextView datetime;
        TextView type;
        TextView temp;
        ImageView day;
        ImageView night;
        KenBurnsView photo;
    }
}
