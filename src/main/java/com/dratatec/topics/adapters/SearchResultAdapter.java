/*
 * Backs a list of Friend search results in which each row shows the name, the nickname, an avatar
 * and a friend badge, and a tap opens FriendInfoActivity. Avatars are read from
 * NativeImageLoader's memory cache by user name. On a miss, a default image shows while
 * JMessageClient fetches the user info in the background, and the avatar file is then decoded and
 * added to the cache. The badge depends on a cached friend map from SharePreferenceManager. The
 * list is kept by reference, so sorting, adding and refreshing change or replace the caller's list
 * and then redraw.
 */
package com.dratatec.topics.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.R;
import com.dratatec.topics.entity.bean.Friend;
import com.dratatec.topics.tools.BitmapLoader;
import com.dratatec.topics.tools.HandleResponseCode;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.SharePreferenceManager;
import com.dratatec.topics.tools.SortConvList;
import com.dratatec.topics.ui.CheeseListFragment;
import com.dratatec.topics.ui.FriendInfoActivity;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
    /**
     * Kept by reference, so addNewConversation and sortConvList also change the list the caller
     * passed in.
     */
    List<Friend> mDatas;
    private Activity mContext;
    /**
     * Set only in getView on a cache miss and read by the avatar callback to size the bitmap.
     */
    private double mDensity;
    private int mDensityDPI;

    public SearchResultAdapter(Activity context, List<Friend> data) {
        mContext = context;
        mDatas = data;
        DisplayMetrics displayMtrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMtrics);
        mDensityDPI = displayMtrics.densityDpi;
    }

    /**
     * Sorts the shared list in place with SortConvList and then redraws the rows.
     */
    public void sortConvList() {
        SortConvList sortConvList = new SortConvList();
        Collections.sort(mDatas, sortConvList);
        notifyDataSetChanged();
    }

    /**
     * Inserts at index 0, so every existing row moves down by one position.
     */
    public void addNewConversation(Friend conv) {
        mDatas.add(0, conv);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list never asks getView for an item.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Friend getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs change after a sort or an insert.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Friend convItem = mDatas.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {


            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_search, null);
            viewHolder = new ViewHolder();

            viewHolder.headIcon = (ImageView) convertView.findViewById(R.id.head);
            viewHolder.convName = (TextView) convertView.findViewById(R.id.search_result_name);
            viewHolder.convNickname=(TextView) convertView.findViewById(R.id.search_result_nick_name);
            viewHolder.friendTag = (ImageView) convertView.findViewById(R.id.search_result_friend);
            viewHolder.ly = (RelativeLayout) convertView.findViewById(R.id.chat_friend_layout);

            // Storing the holder on the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.convName.setText(convItem.getUser_name());
        viewHolder.convNickname.setText(convItem.getUser_nick_name());

        // The tag names the user this row shows now, for a callback that comes after a recycle.
        viewHolder.headIcon.setTag(convItem.getUser_name());
        Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(
            convItem.getUser_name());
        if (bitmap != null) {
            viewHolder.headIcon.setImageBitmap(bitmap);
        } else {
            // Setting the default at once keeps a recycled row from showing the previous user's
            // avatar while the fetch runs.
            viewHolder.headIcon.setImageResource(R.drawable.default_avatar);
            final ViewHolder holder = viewHolder;
            DisplayMetrics dm = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // With a density of 2.0 the avatar is decoded at 100 by 100 pixels, which is 50 by 50
            // in density units.
            mDensity = dm.density;

            JMessageClient.getUserInfo(convItem.getUser_name(), new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseDesc, UserInfo info) {
                    // A non-zero code, or an avatar that is missing or not a regular file, leaves
                    // the default image in place.
                    if (responseCode == 0) {
                        File file = info.getAvatarFile();
                        if (file != null && file.isFile()) {
                            Bitmap temBitmap = BitmapLoader.getBitmapFromFile(
                                file.getAbsolutePath(), (int) (50 * mDensity),
                                (int) (50 * mDensity));
                            // The cache is updated even if the row has been recycled, so the next
                            // bind for this user hits the cache.
                            NativeImageLoader.getInstance().updateBitmapFromCache(convItem.getUser_name(),
                                temBitmap);
                            // The icon is changed only if the tag still names this user, which
                            // stops a late result from landing on a reused row.
                            if (convItem.getUser_name().equals(holder.headIcon.getTag())) {
                                holder.headIcon.setImageBitmap(temBitmap);
                            }
                        }
                    }
                }
            });

        }

        try {
            // The map key joins the user name and the user id with "$ggsmida$". Any exception is
            // swallowed, and the badge then keeps the visibility it had the last time this view
            // was used.
            HashMap<String, Friend> mHashMapFriend = SharePreferenceManager.getCacheFriend(mContext,JMessageClient.getMyInfo().getUserName());
            if (mHashMapFriend.containsKey(convItem.getUser_name()+"$ggsmida$"+convItem.getUser_id())) {
                viewHolder.friendTag.setVisibility(View.VISIBLE);
            }else {
                viewHolder.friendTag.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){
        }

        // The listener is replaced on every bind, so a recycled row opens the user it shows now.
        viewHolder.ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the else branch below this is false, because the same check has already
                // failed there.
                final boolean isInCommunicate = CheeseListFragment.isExistConv(convItem.getUser_name());
                final Intent intent = new Intent();
                final String mTargetId = convItem.getUser_name();
                // A user who already has a conversation goes straight to the profile with request
                // code 10011.
                if (CheeseListFragment.isExistConv(mTargetId)){
                    intent.putExtra("targetID", mTargetId);
                    intent.putExtra("osFriends", true);
                    intent.setClass(mContext, FriendInfoActivity.class);
                    mContext.startActivityForResult(intent, 10011);
                }else{
                    // Otherwise the user must be found first. A single conversation is created
                    // only on success, and a failure code goes to HandleResponseCode.
                    JMessageClient.getUserInfo(mTargetId, new GetUserInfoCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                            if (responseCode == 0) {
                                //Creat single conversation.
                                Conversation.createSingleConversation(mTargetId);
                                intent.putExtra("targetID", mTargetId);
                                intent.setClass(mContext, FriendInfoActivity.class);
                                intent.putExtra("osFriends", true);
                                intent.putExtra("isInConversation", isInCommunicate);
                                mContext.startActivityForResult(intent, 10011);
                            } else {
                                HandleResponseCode.onHandle(mContext, responseCode, true);
                            }
                        }
                    });
                }
            }
        });

        return convertView;
    }

    /**
     * Replaces the held list outright, and later sorts or inserts act on the new list.
     */
    public void refresh(List<Friend> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView headIcon;
        TextView convName;
        TextView convNickname;
        ImageView friendTag;
        RelativeLayout ly;

    }
}
