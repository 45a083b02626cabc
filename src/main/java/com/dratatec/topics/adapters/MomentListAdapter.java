/*
 * Binds a list of MomentInfo posts to list rows and handles what a user does on a row: like and
 * unlike, collect and uncollect, comment or reply with text or a picked emoticon, open the
 * author's page, and share to QQ, WeChat or Weibo. getView fills a recycled row through its
 * ViewHolder and attaches listeners that capture that row's MomentInfo, position and holder. Each
 * action edits the MomentInfo in mDatas and the row's views at once, then hands a Task to
 * TaskService, so the screen changes before any server reply and later rebinds redraw from the
 * edited data. Post times are shown relative to now through format and its to* helpers.
 */
package com.dratatec.topics.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dratatec.topics.R;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.service.GetServerUrl;
import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.task.Task;
import com.dratatec.topics.tools.LinkMovementClickMethod;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.SortConvList;
import com.dratatec.topics.tools.util.DisplayUtils;
import com.dratatec.topics.tools.util.EmotionUtils;
import com.dratatec.topics.tools.util.QQUtil;
import com.dratatec.topics.tools.util.TextUtils;
import com.dratatec.topics.tools.weibo.AccessTokenKeeper;
import com.dratatec.topics.tools.weixin.Util;
import com.dratatec.topics.ui.CheeseDetailActivity;
import com.dratatec.topics.ui.PrivateMomentActivity;
import com.dratatec.topics.view.MyGridView;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The adapter works on the caller's list: the list given to the constructor or to refresh is
 * stored as given, not copied, and every like, comment and collect change is written into its
 * MomentInfo objects.
 */
public class MomentListAdapter extends BaseAdapter {

    /**
     * Kept as an Activity rather than a plain Context because the constructor reads its
     * WindowManager and the name and avatar listeners call startActivityForResult on it.
     */
    private Activity mContext;
    /**
     * Package-private and shared with the caller. The like handler, collectWay, cancelCollectWay
     * and the comment paths all index it by the row position captured at bind time, so a tap acts
     * on whatever element sits at that index when it fires.
     */
    List<MomentInfo> mDatas;
    /**
     * Display density read once in the constructor; getView multiplies it by 50 to request avatars
     * in pixels.
     */
    private double density;
    /**
     * Screen dpi, which picks the name width in getView: up to 160 gives 6 ems, up to 240 gives 8,
     * anything higher gives 10.
     */
    private int mDensityDPI;
    /**
     * Millisecond units that format compares the age against; ONE_MINUTE is 60000 and ONE_HOUR
     * 3600000.
     */
    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_WEEK = 7 * ONE_DAY;

    /**
     * Suffixes that format appends to a count, for months, days, years, hours, minutes and seconds
     * ago.
     */
    private static final String ONE_MONTH_AGO = "月前";

    private static final String ONE_DAY_AGO = "天前";
    private static final String ONE_YEAR_AGO = "年前";
    private static final String ONE_HOUR_AGO = "小时前";
    private static final String ONE_MINUTE_AGO = "分钟前";
    private static final String ONE_SECOND_AGO = "秒前";

    /**
     * 分享的实现
     */
    private QQShare mQQShare = null;

    /**
     * 微博分享部分的实现
     */
    private IWeiboShareAPI mWeiboShareAPI;


    /**
     * Reads the display metrics once, so density and dpi reflect the screen at construction time,
     * and creates and registers the Weibo share API that sendMultiMessage uses later.
     */
    public MomentListAdapter(Activity context, List<MomentInfo> data) {
        mContext = context;
        mDatas = data;
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        mDensityDPI = dm.densityDpi;
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");
        mWeiboShareAPI.registerApp();
        mWeiboShareAPI.isWeiboAppInstalled();
    }

    /**
     * Sorts the shared list in place with the SortConvList comparator and then redraws; listeners
     * of rows bound before the sort keep their old positions until getView runs again for them.
     */
    public void sortConvList() {
        SortConvList sortConvList = new SortConvList();
        Collections.sort(mDatas, sortConvList);
        notifyDataSetChanged();
    }

    /**
     * Inserting at index 0 shows the new moment as the first row and moves every other item down
     * one position.
     */
    public void addNewConversation(MomentInfo conv) {
        mDatas.add(0, conv);
        notifyDataSetChanged();
    }

    /**
     * A null list counts as empty, so the list view shows no rows instead of failing.
     */
    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Returns null only when the list itself is null; an index out of range still throws from
     * List.get.
     */
    @Override
    public MomentInfo getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    /**
     * The position doubles as the id, so ids change after sortConvList, addNewConversation or
     * refresh.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row in a fixed order: holder lookup, name, share button, date, text, avatar,
     * profile listeners, picture grid, comment button, likes, comments and collect state. Every
     * listener is set again on each bind because the view may be recycled from another moment, and
     * each captures this call's convItem, position and holder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // convItem is the element at this position at bind time; the listeners below keep this
        // object even if the list changes later.
        final MomentInfo convItem = mDatas.get(position);
        if (convertView == null) {
            // The findViewById lookups run only when a view is inflated here; the results live in
            // a ViewHolder stored as the view's tag.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.moment_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.headIcon = (ImageView) convertView
                    .findViewById(R.id.moment_item_head_icon);
            viewHolder.convName = (TextView) convertView.findViewById(R.id.moment_item_name);
            viewHolder.convContentText = (TextView) convertView
                    .findViewById(R.id.moment_content_txt);
            viewHolder.commentArea = (LinearLayout) convertView
                    .findViewById(R.id.moment_list_item_comment_area);
            viewHolder.gridView = (MyGridView) convertView
                    .findViewById(R.id.moment_list_item_gridview);
            viewHolder.commentBtn = (ImageButton) convertView
                    .findViewById(R.id.moment_comment_btn);
            viewHolder.likeArea = (LinearLayout) convertView
                    .findViewById(R.id.moment_list_item_praise_area);
            viewHolder.likeTxt = (TextView) convertView
                    .findViewById(R.id.like_txt_area);
            viewHolder.likeBtn = (ImageButton) convertView
                    .findViewById(R.id.moment_praise_btn);
            viewHolder.likeTxtPlus = (TextView) convertView
                    .findViewById(R.id.moment_praise_animation);
            viewHolder.cbtn = (ImageButton) convertView
                    .findViewById(R.id.moment_collect);
            viewHolder.shareBtn = (ImageButton) convertView
                    .findViewById(R.id.more_btn);

            // Set only on first inflation, since the width depends on the screen and not on the
            // row.
            if (mDensityDPI <= 160) {
                viewHolder.convName.setEms(6);
            } else if (mDensityDPI <= 240) {
                viewHolder.convName.setEms(8);
            } else {
                viewHolder.convName.setEms(10);
            }
            viewHolder.datetime = (TextView) convertView
                    .findViewById(R.id.moment_item_date);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view already carries its holder, so no lookups are repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }


        viewHolder.convName.setText(convItem.getUser().getUser_nick_name());

        // 加入分享的实现
        final ViewHolder holder = viewHolder;
        // holder is a final copy of viewHolder so the anonymous listeners can capture it; the
        // share button opens the popup anchored on itself for this row's moment.
        viewHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMore(holder.shareBtn, convItem);
            }
        });

        //加入日期设置
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The stored time must have at least 19 characters; the first 19 are the yyyy-MM-dd
        // HH:mm:ss part, so any longer tail such as fractional seconds is dropped before parsing.
        // If parsing fails, newTime stays empty and the date view is cleared.
        String newTime = "";
        try {
            newTime = format(df.parse(convItem.getM_create_time().substring(0, 19)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.datetime.setText(newTime);

        // The text is set first and then read back from the view, so TextUtils.textViewSpan
        // receives the same string the view shows.
        viewHolder.convContentText.setText(convItem.getM_txt());

        //超链接显示
        TextUtils.textViewSpan(mContext, viewHolder.convContentText, viewHolder.convContentText.getText().toString(),true);

        /**
         * 添加头像
         */
        // The tag names the user this row shows now, for a callback that comes after a recycle.
        viewHolder.headIcon.setTag(convItem.getUser().getUser_name());
        // A cache hit is shown at once with no request; the lookup key is the user name, the same
        // key the callback below reads.
        Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(
                convItem.getUser().getUser_name());
        if (bitmap != null) {
            viewHolder.headIcon.setImageBitmap(bitmap);
        } else {
            // On a cache miss, the row shows the default avatar while an avatar of 50 dp is
            // requested in pixels, for example 150 px at a density of 3. The callback reads it
            // back from the cache.
            viewHolder.headIcon.setImageResource(R.drawable.default_avatar);
            NativeImageLoader.getInstance().setAvatarCache(convItem.getUser().getUser_name(),
                    (int) (50 * density),
                    new NativeImageLoader.CacheAvatarCallBack() {
                                @Override
                                public void onCacheAvatarCallBack(int resultCode) {
                                    // Only result code 0 is treated as a stored avatar; any other
                                    // code leaves the default image in place.
                                    if ( resultCode == 0) {
                                        Bitmap bitmap = NativeImageLoader
                                                .getInstance()
                                                .getBitmapFromMemCache(convItem.getUser().getUser_name());
                                        if (bitmap != null && convItem.getUser().getUser_name().equals(holder.headIcon.getTag())) {
                                            holder.headIcon.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            });

        }

        //头像以及昵称的监听器
        viewHolder.convName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and avatar open the same profile screen with the author's id, user name and
                // nickname, using request code 10011 for the Activity's onActivityResult.
                Intent intent = new Intent(mContext, PrivateMomentActivity.class);
                intent.putExtra("user_id", convItem.getUser().getUser_id());
                intent.putExtra("user_name", convItem.getUser().getUser_name());
                intent.putExtra("user_nick_name", convItem.getUser().getUser_nick_name());
                mContext.startActivityForResult(intent, 10011);
            }
        });

        viewHolder.headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PrivateMomentActivity.class);
                intent.putExtra("user_id", convItem.getUser().getUser_id());
                intent.putExtra("user_name", convItem.getUser().getUser_name());
                intent.putExtra("user_nick_name", convItem.getUser().getUser_nick_name());
                mContext.startActivityForResult(intent, 10011);
            }
        });

        //加入图片
        if (convItem.getPics() != null && convItem.getPics().size() != 0) {
            viewHolder.gridView.setVisibility(View.VISIBLE);
            // Column count follows the picture count: 1 gives one column, 2 or 4 give two so four
            // form a 2 by 2 block, any other count gives three, so 3 fill one row and 5 fill a row
            // of three and a row of two. A new ListItem_GridViewAdapter is set on each bind
            // because the grid may be recycled.
            int picsNum = convItem.getPics().size();
            if (picsNum == 1) {
                viewHolder.gridView.setNumColumns(1);
            } else if (picsNum == 2 || picsNum == 4) {
                viewHolder.gridView.setNumColumns(2);
            } else {
                viewHolder.gridView.setNumColumns(3);
            }
            ListItem_GridViewAdapter listItem_gridViewAdapter = new ListItem_GridViewAdapter(mContext, convItem.getPics());
            viewHolder.gridView.setAdapter(listItem_gridViewAdapter);
        } else {
            // A null or empty picture list hides the grid, so a recycled row does not show the
            // previous moment's images.
            viewHolder.gridView.setVisibility(View.GONE);
        }
        //评论按钮的监听器
        viewHolder.commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null reply target makes writeComment comment on the moment itself, addressed
                // to its author.
                writeComment(convItem, null, holder.commentArea, position);
            }
        });

        /**
         * 点赞
         */
        if (convItem.getPraises() != null&&convItem.getPraises().size()!=0){
            // The like text is rebuilt from the praise list on every bind, starting from the heart
            // sign, with one separator and nickname per praise.
            viewHolder.likeArea.setVisibility(View.VISIBLE);
            viewHolder.likeTxt.setText("♡");
            for(MomentInfo.MomentPraiseInfo mpif : convItem.getPraises()){
                viewHolder.likeTxt.append("、" + mpif.getUser_nick_name());
            }
            //格式化
            // The loop builds "♡、A、B". Replacing the first "♡、" with "♡ " gives "♡ A、B". The
            // pattern has no regex metacharacters, so it matches literally.
            viewHolder.likeTxt.setText(("" + viewHolder.likeTxt.getText()).replaceAll("♡、", "♡ "));
        }else {
            viewHolder.likeArea.setVisibility(View.GONE);
        }
        // Toggles the current user's like on this moment. The current user is matched by
        // JMessageClient's user name against each praise's user name; the view and mDatas change
        // at once and a Task carries the change, keyed by the moment id under m_id1.
        viewHolder.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 如果说点赞的人数不为0的情况下
                 */
                if( convItem.getPraises() != null && convItem.getPraises().size() != 0) {
                    ArrayList<MomentInfo.MomentPraiseInfo> mmpifs = convItem.getPraises();
                    //如果说这个点赞的人中已经有了我这个人
                    boolean flagLike = false;
                    // mmpifs2 collects every praise that is not the current user's, so it is the
                    // list that remains after an unlike.
                    ArrayList<MomentInfo.MomentPraiseInfo> mmpifs2 = new ArrayList<>();
                    for (int i = 0; i < mmpifs.size(); i++) {
                        // Every matching entry sends its own MOMENT_LIKE_CANCEL task, so a list
                        // holding the user twice sends two cancels and drops both entries.
                        if (mmpifs.get(i).getUser_name().equals(JMessageClient.getMyInfo().getUserName())) {
                            flagLike = true;
                            HashMap<String, Object> mHashMap = new HashMap<String, Object>();
                            mHashMap.put("m_id1", convItem.getM_id());
                            TaskService.newTask(new Task(Task.MOMENT_LIKE_CANCEL,mHashMap));
                        } else {
                            mmpifs2.add(mmpifs.get(i));
                        }
                    }
                    // flagLike is true only if some praise matched the current user.
                    if (!flagLike) {
                        /**
                         * 当前用户没有点赞过的
                         */
                        holder.likeTxt.append("、" + JMessageClient.getMyInfo().getNickname());
                        MomentInfo.MomentPraiseInfo myPraise = new MomentInfo.MomentPraiseInfo();
                        myPraise.setUser_id((int) JMessageClient.getMyInfo().getUserID());
                        myPraise.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                        myPraise.setUser_name(JMessageClient.getMyInfo().getUserName());
                        // mDatas.get(position) is the same object as convItem while the list keeps
                        // its order, so the added praise is also what the next bind draws.
                        mDatas.get(position).getPraises().add(myPraise);
                        // The +1 badge is made visible, played with applaud_animation, and hidden
                        // again by the Runnable posted for 1000 ms later.
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.applaud_animation);
                        holder.likeTxtPlus.setVisibility(View.VISIBLE);
                        holder.likeTxtPlus.setText("+1");
                        holder.likeTxtPlus.startAnimation(animation);
                        // The Handler is created on the UI thread inside onClick, so the hide step
                        // runs there one second later. So do the hide steps below.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                holder.likeTxtPlus.setVisibility(View.GONE);
                            }
                        }, 1000);
                        //更新点赞 发送点赞请求
                        HashMap<String, Object> mHashMap = new HashMap<String, Object>();
                        mHashMap.put("m_id1", convItem.getM_id());
                        TaskService.newTask(new Task(Task.MOMENT_LIKE, mHashMap));
                        //格式化
                        holder.likeTxt.setText(("" + holder.likeTxt.getText()).replaceAll("♡、", "♡ "));
                    } else {
                        /**
                         * 当前用户已经在用户列表当中
                         */
                        mDatas.get(position).setPraises(mmpifs2);
                        // After setPraises, convItem.getPraises() returns the shortened list when
                        // convItem is the element at position, so the loop redraws only the
                        // remaining names; praises A, Me, B become the text for A and B.
                        holder.likeTxt.setText("♡");
                        for (MomentInfo.MomentPraiseInfo mpif : convItem.getPraises()) {
                            holder.likeTxt.append("、" + mpif.getUser_nick_name());
                        }
                        //格式化
                        holder.likeTxt.setText(("" + holder.likeTxt.getText()).replaceAll("♡、", "♡ "));
                        // Removing the last praise hides the whole like area, matching what
                        // getView does for an empty list.
                        if (mDatas.get(position).getPraises()==null || mDatas.get(position).getPraises().size() == 0) {
                            holder.likeArea.setVisibility(View.GONE);
                        }
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.applaud_animation);
                        holder.likeTxtPlus.setVisibility(View.VISIBLE);
                        holder.likeTxtPlus.setText("-1");
                        holder.likeTxtPlus.startAnimation(animation);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                holder.likeTxtPlus.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                     } else {
                    //当前是没有人点赞的
                    holder.likeArea.setVisibility(View.VISIBLE);
                    //呈现点赞
                    holder.likeTxt.setText("♡ "+ JMessageClient.getMyInfo().getNickname());
                    // With no praises yet the text is written directly as heart, space, nickname,
                    // so no separator replacement is needed.
                    MomentInfo.MomentPraiseInfo myPraise = new MomentInfo.MomentPraiseInfo();
                    myPraise.setUser_id((int)JMessageClient.getMyInfo().getUserID());
                    myPraise.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                    myPraise.setUser_name(JMessageClient.getMyInfo().getUserName());
                    mDatas.get(position).getPraises().add(myPraise);
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.applaud_animation);
                    holder.likeTxtPlus.setVisibility(View.VISIBLE);
                    holder.likeTxtPlus.setText("+1");
                    holder.likeTxtPlus.startAnimation(animation);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            holder.likeTxtPlus.setVisibility(View.GONE);
                        }
                    }, 1000);
                    //更新点赞 发送点赞请求
                    HashMap<String, Object> mHashMap = new HashMap<String, Object>();
                    mHashMap.put("m_id1",convItem.getM_id());
                    TaskService.newTask(new Task(Task.MOMENT_LIKE,mHashMap));
                }
            }
        });

        /**
         * 评论
         */
        if(convItem.getComments() != null&&convItem.getComments().size()!=0) {
            // The comment area is rebuilt: old TextViews are removed and one new TextView per
            // comment is added in list order. Any exception while building stops the loop and is
            // only printed, so the comments added before it stay shown and the rest are skipped.
            try{
                viewHolder.commentArea.setVisibility(View.VISIBLE);
                viewHolder.commentArea.removeAllViews();

                for (final MomentInfo.MomentCommentInfo mcf : convItem.getComments()) {
                    final TextView tx = new TextView(mContext);
                    tx.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Equal author and target ids are drawn as name, colon, text; other comments
                    // as name, @, target name, colon, text. Comments added locally in this class
                    // set the target id to -1, so they take the second form on the next bind.
                    if (mcf.getUser_id() == mcf.getUser_to_id()) {
                        //回复自己的评论
                        SpannableString spannableString = new SpannableString(mcf.getUser_nick_name());
                        //触发评论的监听事件
                        ClickableSpan span = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Tapping one's own name does nothing; tapping another author's
                                // name opens a reply to that comment.
                                if (mcf.getUser_name().equals(JMessageClient.getMyInfo().getUserName())) {
                                    // 是自己不做任何处理

                                } else {
                                    //调用评论函数
                                    writeComment(convItem, mcf, holder.commentArea, position);
                                }
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                            }
                        };

                        // The span covers the nickname from 0 to its length, so only the name is
                        // tappable.
                        spannableString.setSpan(span, 0, mcf.getUser_nick_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tx.setText(spannableString);

                        //加入表情
                        if (!EmotionUtils.getBQBImgByName(mcf.getComment_txt()).equals(mcf.getComment_txt())){
                            Glide.with(mContext).load(GetServerUrl.getUrl() + "/DefaultBQB/" + EmotionUtils.getBQBImgByName(mcf.getComment_txt()))
                                    .asBitmap()
                                    .fitCenter()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            // The text size is raised to 70 only to read its pixel
                                            // value as the emoticon's square side, 210 px when one
                                            // sp is 3 px, then set back to 14 for the text. The
                                            // single character 1 is the placeholder the ImageSpan
                                            // draws over; it is appended after the colon once
                                            // Glide delivers the bitmap, so the image appears
                                            // after the name.
                                            tx.setTextSize(70);
                                            int size = (int) tx.getTextSize();
                                            Bitmap BQB = Bitmap.createScaledBitmap(resource, size, size, true);
                                            // 插入表情
                                            tx.setTextSize(14);
                                            SpannableString spannableString = new SpannableString("1");
                                            ImageSpan span = new ImageSpan(mContext, BQB);
                                            spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            tx.append(":");
                                            tx.append(spannableString);
                                        }
                                    });
                        } else {
                            tx.setTextSize(14);
                            tx.append(":" + mcf.getComment_txt());
                        }

                        // ClickableSpans only react to taps when the view has a movement method;
                        // this one comes from LinkMovementClickMethod.
                        tx.setMovementMethod(LinkMovementClickMethod.getInstance());
                    } else {
                        SpannableString spannableString = new SpannableString(mcf.getUser_nick_name());
                        ClickableSpan span = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Comment id -1 marks a comment added locally by writeComment or
                                // the emoticon grid and not yet reloaded, so it cannot be replied
                                // to; one's own comments are skipped too.
                                if (mcf.getComment_id() == -1 || mcf.getUser_name().equals(JMessageClient.getMyInfo().getUserName())) {
                                    // 是自己不作任何处理

                                } else {
                                    //调用评论函数
                                    writeComment(convItem, mcf, holder.commentArea, position);
                                }

                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                            }
                        };
                        spannableString.setSpan(span, 0, mcf.getUser_nick_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        SpannableString spannableString1 = new SpannableString(mcf.getUser_to_nick_name());
                        ClickableSpan span1 = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Tapping the target name only shows that nickname in a toast.
                                Toast.makeText(mContext, mcf.getUser_to_nick_name(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                            }
                        };

                        spannableString1.setSpan(span1, 0, mcf.getUser_to_nick_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tx.setText(spannableString);
                        tx.append("@");
                        tx.append(spannableString1);

                        if(!EmotionUtils.getBQBImgByName(mcf.getComment_txt()).equals(mcf.getComment_txt())){
                            Glide.with(mContext).load(GetServerUrl.getUrl() + "/DefaultBQB/" + EmotionUtils.getBQBImgByName(mcf.getComment_txt())).asBitmap().fitCenter().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Same sizing as the other branch but starting from size 80,
                                    // so emoticons in addressed comments are drawn larger.
                                    tx.setTextSize(80);
                                    int size= (int) tx.getTextSize();
                                    Bitmap BQB= Bitmap.createScaledBitmap(resource,size,size,true);
                                    //插入表情
                                    tx.setTextSize(14);
                                    SpannableString spannableString = new SpannableString("1");
                                    ImageSpan span = new ImageSpan(mContext,BQB);
                                    spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tx.append(":");
                                    tx.append(spannableString);
                                }
                            });
                        }
                        else {
                            tx.setTextSize(14);
                            tx.append(":"+mcf.getComment_txt());
                        }

                        tx.setMovementMethod(LinkMovementClickMethod.getInstance());
                        // A tap anywhere on the line also opens a reply, under the same rules as
                        // the author-name span: not a local comment and not one's own. Comments
                        // drawn as name, colon, text get no such listener.
                        tx.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mcf.getComment_id() != -1 && !mcf.getUser_name().equals(JMessageClient.getMyInfo().getUserName())) {
                                    //调用评论函数
                                    writeComment(convItem, mcf, holder.commentArea, position);
                                }
                            }

                        });
                    }

                    viewHolder.commentArea.addView(tx);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {
            viewHolder.commentArea.setVisibility(View.GONE);
            // A comment written here shows the area again, without the recycled row's old ones.
            viewHolder.commentArea.removeAllViews();
        }
        /**
         * 收藏状态
         */
        if(convItem.getIsCollect() == 0){
            // isCollect 0 shows the uncollected icon and a tap collects; 1 shows the collected
            // icon and a tap cancels; any other value hides the button.
            viewHolder.cbtn.setVisibility(View.VISIBLE);
            viewHolder.cbtn.setBackgroundResource(R.drawable.icon_collect);
            viewHolder.cbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collectWay(holder.cbtn, position, convItem);
                }
            });
        }else if(convItem.getIsCollect() == 1){
            viewHolder.cbtn.setVisibility(View.VISIBLE);
            viewHolder.cbtn.setBackgroundResource(R.drawable.icon_collected);
            viewHolder.cbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelCollectWay(holder.cbtn, position, convItem);
                }
            });
        }else{
            viewHolder.cbtn.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Views found once per inflated row; the holder is stored as the row's tag and reused on every
     * rebind of that view.
     */
    private class ViewHolder {
        LinearLayout likeArea;
        ImageButton likeBtn;
        ImageView headIcon;
        TextView convName;
        TextView convContentText;
        TextView likeTxt;
        LinearLayout commentArea;
        MyGridView gridView;
        ImageButton commentBtn;
        ImageButton shareBtn;
        TextView datetime;
        TextView likeTxtPlus;
        ImageButton cbtn;
    }

    /**
     * 收藏功能
     * @param cbtn
     * @param position
     */
    private void collectWay (final ImageButton cbtn, final int position, final MomentInfo convItem) {
        // 已收藏
        cbtn.setBackgroundResource(R.drawable.icon_collected);
        // The icon changes before the task is sent, the model flag goes to 1 so a rebind draws the
        // same state, and the listener is swapped so the next tap on this button cancels, without
        // waiting for getView.
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();
        mHashMap.put("m_id1",convItem.getM_id());
        TaskService.newTask(new Task(Task.COLLECT_MOMENT,mHashMap));
        mDatas.get(position).setIsCollect(1);

        cbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCollectWay(cbtn, position, convItem);
            }
        });
    }

    //取消收藏
    private void cancelCollectWay (final ImageButton cbtn, final int position, final MomentInfo convItem) {
        // Mirror of collectWay: uncollected icon, a CANCEL_COLLECT_MOMENt task for the moment id,
        // flag 0, and a listener that collects on the next tap.
        cbtn.setBackgroundResource(R.drawable.icon_collect);
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();
        mHashMap.put("m_id1",convItem.getM_id());
        TaskService.newTask(new Task(Task.CANCEL_COLLECT_MOMENt,mHashMap));
        mDatas.get(position).setIsCollect(0);
        cbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectWay(cbtn, position, convItem);
            }
        });
    }

    /**
     * Replaces the list reference instead of copying items; later like, comment and collect
     * changes go into the new list, and the old list is no longer touched.
     */
    public void refresh(List<MomentInfo> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    /**
     * Dialog 提升输入法
     */
    private void writeComment(final MomentInfo mif, final MomentInfo.MomentCommentInfo mcf, final LinearLayout linearLayout, final int position) {

        // Opens a bottom dialog for a comment on mif, or a reply to mcf when it is not null. The
        // dialog repeats the moment's text, pictures, author name, avatar and time; on submit it
        // both sends the comment and adds it to the row's comment area linearLayout and to mDatas
        // at position.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View vv = LayoutInflater.from(mContext).inflate(R.layout.dialog_write_comment_with_button, null);
        builder.setView(vv);
        TextView tx = (TextView) vv.findViewById(R.id.moment_comment_txt);
        tx.setText(mif.getM_txt());
        final Button btn = (Button) vv.findViewById(R.id.commit_comment_btn);
        final EditText edxt = (EditText) vv.findViewById(R.id.dialog_write_comment_editxt);

        final TextView commentName =(TextView)vv.findViewById(R.id.comment_user_name);
        final ImageView commentHead = (ImageView) vv.findViewById(R.id.comment_user_head);
        final TextView commentDate =(TextView)vv.findViewById(R.id.comment_user_date);
        final MyGridView gridView =(MyGridView)vv.findViewById(R.id.moment_comment_gridview);
        final TextView commentTag =(TextView)vv.findViewById(R.id.moment_comment_tag);

        final ImageView bqb = (ImageView) vv.findViewById(R.id.bqb);

        // 键盘默认弹出
        edxt.setFocusable(true);
        // Focus is taken before the dialog shows, so the field is the one the delayed keyboard
        // request targets.
        edxt.setFocusableInTouchMode(true);
        edxt.requestFocus();

        // The keyboard request waits about a second. Called right away, it would run before
        // dialog.show() below, while the field is not yet in a visible window. The timer ends
        // with it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Context contextIn = edxt.getContext();
                InputMethodManager inputManager = (InputMethodManager) contextIn.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edxt,0);
                timer.cancel();
            }
        }, 998);

        // 评论的内容加载
        if (mif.getPics() != null&& mif.getPics().size() != 0) {
            // Same column rule as in getView: one column for one picture, two for two or four,
            // three otherwise.
            gridView.setVisibility(View.VISIBLE);
            int picsNum = mif.getPics().size();
            if (picsNum == 1){
                gridView.setNumColumns(1);
            }else if(picsNum == 2 || picsNum == 4) {
                gridView.setNumColumns(2);
            } else{
                gridView.setNumColumns(3);
            }
            ListItem_GridViewAdapter listItem_gridViewAdapter = new ListItem_GridViewAdapter(mContext,mif.getPics());
            gridView.setAdapter(listItem_gridViewAdapter);
        }  else {
            gridView.setVisibility(View.GONE);
        }

        // Only the memory cache is read here; on a miss no load starts and the avatar view keeps
        // whatever the layout gives it.
        Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(
                mif.getUser().getUser_name());
        if (bitmap != null) {
            commentHead.setImageBitmap(bitmap);
        }

        commentName.setText(mif.getUser().getUser_nick_name());
        // Unlike the list row, the time is shown as the raw first 19 characters, not through
        // format.
        commentDate.setText(mif.getM_create_time().substring(0, 19));
        // For a reply, the tag line names the answered comment's author and quotes its text.
        if (mcf != null) {
            commentTag.setText("回复@" + mcf.getUser_nick_name() + "的评论：" + mcf.getComment_txt());
        }
        // The dialog is created before the listeners so they can dismiss it.
        final Dialog dialog = builder.create();
        // The emoticon button hands the same target and row to sendBQB, which builds its own
        // dialog, and closes this one.
        bqb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //表情选择框
                sendBQB(mif,mcf,linearLayout,position);
                dialog.dismiss();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected with a toast and the dialog stays open; whitespace-only
                // text has a length above zero and is sent.
                if (edxt.getText().toString().length() == 0) {
                    Toast.makeText(mContext, "内容请不要为空", Toast.LENGTH_SHORT).show();
                } else {
                    //发送内容到服务器
                    HashMap<String, Object> mHashMap = new HashMap<String, Object>();
                    mHashMap.put("m_txt", edxt.getText().toString());
                    mHashMap.put("m_id1", mif.getM_id());
                    // to_user_id is the moment author's id for a top-level comment, or the id of
                    // the author of the comment being answered.
                    if( mcf == null ) {
                        mHashMap.put("to_user_id", mif.getUser().getUser_id());
                    } else {
                        mHashMap.put("to_user_id", mcf.getUser_id());
                    }
                    TaskService.newTask(new Task(Task.MOMENT_COMMENT, mHashMap));


                    //更新评论
                    TextView tx = new TextView(mContext);
                    // The local line is always drawn as my nickname, @, target nickname, colon,
                    // text, with spans that do nothing on tap, whether or not the target is the
                    // moment's author.
                    SpannableString spannableString = new SpannableString(JMessageClient.getMyInfo().getNickname());
                    ClickableSpan span = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            //自己不作处理

                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString.setSpan(span, 0, JMessageClient.getMyInfo().getNickname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    String toUserNickName = "";
                    if( mcf == null) {
                        toUserNickName = mif.getUser().getUser_nick_name();
                    } else {
                        toUserNickName = mcf.getUser_nick_name();
                    }
                    SpannableString spannableString1 = new SpannableString(toUserNickName);
                    ClickableSpan span1 = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString1.setSpan(span1,0,toUserNickName.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tx.setText(spannableString);
                    tx.append("@");
                    tx.append(spannableString1);
                    tx.append(":" + edxt.getText());
                    tx.setMovementMethod(LinkMovementClickMethod.getInstance());
                    // The area is made visible first because getView hides it for a moment with no
                    // comments.
                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.addView(tx);

                    //数据的流通
                    MomentInfo.MomentCommentInfo momentCommentInfo = new MomentInfo.MomentCommentInfo();
                    // The local record uses -1 for target id and comment id; getView treats
                    // comment id -1 as not answerable, and target id -1 makes it draw in the @
                    // form on the next bind. It goes into the comment list of the element now at
                    // position.
                    momentCommentInfo.setComment_txt(""+edxt.getText());
                    momentCommentInfo.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                    momentCommentInfo.setUser_id((int)JMessageClient.getMyInfo().getUserID());
                    momentCommentInfo.setUser_to_nick_name(toUserNickName);
                    momentCommentInfo.setUser_to_id(-1);
                    momentCommentInfo.setComment_id(-1);
                    mDatas.get(position).getComments().add(momentCommentInfo);
                    dialog.dismiss();
                }
            }
        });


        // A tap outside closes the dialog without sending anything.
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.write_dialog);

        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            //点击外部
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }


    /**
     * 发送表情包
     */
    private void sendBQB(final MomentInfo mif, final MomentInfo.MomentCommentInfo mcf, final LinearLayout linearLayout, final int position) {
        //表情提示框
        final AlertDialog.Builder emotionBuilder = new AlertDialog.Builder(mContext);
        // 获取整个弹框布局
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_bqb, null);
        // Shows a bottom dialog with a ViewPager of emoticon pages; a tap on one sends it as a
        // comment on mif, or a reply to mcf, the same way the text submit in writeComment does.
        emotionBuilder.setView(convertView);
        // The dialog is created before the pages so each grid's item listener can dismiss it after
        // a pick.
        final Dialog dialog = emotionBuilder.create();

        // 获取自定义表情布局
        ViewPager vp_emotion_dashboard = (ViewPager) convertView
                .findViewById(R.id.vp_emotion_dashboard);

        // 获取自定义表情内容的高度
        int gvWidth = DisplayUtils.dp2px(mContext, 340);
        // With zero spacing, itemWidth is a third of the 340 dp width and the pager height is four
        // item widths; a width of 1020 px gives items of 340 px and a height of 1360 px.
        int spacing = DisplayUtils.dp2px(mContext, 0);
        int itemWidth = (gvWidth - spacing * 6) / 3;
        int gvHeight = itemWidth * 4 + (spacing * 5);

        List<GridView> gvs = new ArrayList<GridView>();
        List<String> emotionNames = new ArrayList<String>();
        // Names from EmotionUtils.bQB's keys are cut into pages of 50 in key iteration order, so
        // 120 names give pages of 50, 50 and 20. A full page is handed off and a fresh list
        // started, so no two pages share a list.
        for (String emojiName : EmotionUtils.bQB.keySet()) {
            emotionNames.add(emojiName);
            if (emotionNames.size() == 50) {
                GridView gv = createEmotionGridView(emotionNames, gvWidth, spacing,
                        itemWidth, gvHeight, mif, mcf, linearLayout, position, dialog);
                gvs.add(gv);
                // 清空
                emotionNames = new ArrayList<String>();
            }
        }

        // 判断最后是否有不足50个的情况
        if (emotionNames.size() > 0) {
            // The last partial page is added here; when the count is an exact multiple of 50, or
            // zero, nothing more is added.
            GridView gv = createEmotionGridView(emotionNames, gvWidth, spacing,
                    itemWidth, gvHeight, mif, mcf, linearLayout, position, dialog);
            gvs.add(gv);
        }

        // 将多个GridView添加显示到ViewPager中
        EmotionPagerAdapter emotionPagerGvAdapter = new EmotionPagerAdapter(
                gvs);
        vp_emotion_dashboard.setAdapter(emotionPagerGvAdapter);

        // 设置容器的宽和高
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                gvWidth, gvHeight);
        // The pager gets the same width and height as each grid, so one page fills it.
        vp_emotion_dashboard.setLayoutParams(params);

        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.write_dialog);

        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            //点击外部
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

    }

    /**
     * 创建显示表情的GridView
     */
    private GridView createEmotionGridView(List<String> emotionNames,
                                           int gvWidth, int padding, int itemWidth, int gvHeight, final MomentInfo mif, final MomentInfo.MomentCommentInfo mcf, final LinearLayout linearLayout, final int position, final Dialog dialog) {
        // Builds one page: a three-column grid on a light grey background with a transparent
        // selector so a tap shows no highlight, the given padding used for padding and spacing
        // alike, sized gvWidth by gvHeight, and showing its names through EmotionGvAdapter.
        GridView gv = new GridView(mContext);
        gv.setBackgroundColor(Color.rgb(233,233,233));
        gv.setSelector(android.R.color.transparent);
        gv.setNumColumns(3);
        gv.setPadding(padding, padding, padding, padding);
        gv.setHorizontalSpacing(padding);
        gv.setVerticalSpacing(padding);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(gvWidth, gvHeight);
        gv.setLayoutParams(params);

        // 给GridView设置表情图片
        EmotionGvAdapter adapter = new EmotionGvAdapter(mContext,
                emotionNames, itemWidth);
        gv.setAdapter(adapter);

        // 表情图片添加监听器，点击可发送对应表情图片
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int itemPosition, long id) {
                // 获取点击的表情图片
                Adapter gvAdapter = parent.getAdapter();
                // The adapter type is checked before the cast, so a grid with another adapter
                // ignores taps.
                if (gvAdapter instanceof EmotionGvAdapter) {
                    EmotionGvAdapter emotionNameAdapter = (EmotionGvAdapter) gvAdapter;
                    String emotionName = emotionNameAdapter.getItem(itemPosition);

                    //发送内容到服务器
                    HashMap<String, Object> mHashMap = new HashMap<String, Object>();
                    // The picked emoticon's name is sent as the comment text under the same m_txt
                    // key a typed comment uses; getView draws a comment as an image only when
                    // EmotionUtils.getBQBImgByName maps its text to a different value.
                    mHashMap.put("m_txt", emotionName);
                    mHashMap.put("m_id1", mif.getM_id());
                    if( mcf == null ) {
                        mHashMap.put("to_user_id", mif.getUser().getUser_id());
                    } else {
                        mHashMap.put("to_user_id", mcf.getUser_id());
                    }
                    TaskService.newTask(new Task(Task.MOMENT_COMMENT, mHashMap));

                    //更新评论
                    TextView tx = new TextView(mContext);
                    SpannableString spannableString = new SpannableString(JMessageClient.getMyInfo().getNickname());
                    ClickableSpan span = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            //自己不作处理

                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString.setSpan(span, 0, JMessageClient.getMyInfo().getNickname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    String toUserNickName = "";
                    if( mcf == null) {
                        toUserNickName = mif.getUser().getUser_nick_name();
                    } else {
                        toUserNickName = mcf.getUser_nick_name();
                    }
                    SpannableString spannableString1 = new SpannableString(toUserNickName);
                    ClickableSpan span1 = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString1.setSpan(span1,0,toUserNickName.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tx.setText(spannableString);
                    tx.append("@");
                    tx.append(spannableString1);
                    // Until the next bind the row shows the emoticon's name as text; the image
                    // path in getView runs only on a rebind.
                    tx.append(":" + emotionName);
                    tx.setMovementMethod(LinkMovementClickMethod.getInstance());
                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.addView(tx);

                    //数据的流通
                    MomentInfo.MomentCommentInfo momentCommentInfo = new MomentInfo.MomentCommentInfo();
                    // Stored with the same -1 ids as a typed local comment; the dialog dismissed
                    // afterwards is the emoticon dialog passed in.
                    momentCommentInfo.setComment_txt(emotionName);
                    momentCommentInfo.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                    momentCommentInfo.setUser_id((int)JMessageClient.getMyInfo().getUserID());
                    momentCommentInfo.setUser_to_nick_name(toUserNickName);
                    momentCommentInfo.setUser_to_id(-1);
                    momentCommentInfo.setComment_id(-1);
                    mDatas.get(position).getComments().add(momentCommentInfo);
                    dialog.dismiss();
                }
            }
        });

        return gv;
    }

    /**
     * Turns a past Date into a short relative phrase by the first bucket its age falls in: under a
     * minute seconds, under 45 minutes minutes, under 24 hours hours, under 48 hours the word for
     * yesterday, under 30 days days, under 336 days months of 30 days, otherwise years of 365
     * days. Each count below 1 is shown as 1.
     */
    public static String format(Date date) {
        // A future date gives a negative delta, which lands in the seconds bucket and is shown as
        // 1 second ago.
        final long delta = new Date().getTime() - date.getTime();
        String message = "";
        if (delta < 1L * ONE_MINUTE) {
            long seconds = toSeconds(delta);
            message = (seconds <= 0 ? 1 : seconds) + ONE_SECOND_AGO;
        } else if (delta < 45L * ONE_MINUTE) {
            long minutes = toMinutes(delta);
            message = (minutes <= 0 ? 1 : minutes) + ONE_MINUTE_AGO;
        } else if (delta < 24L * ONE_HOUR) {
            // Ages from 45 to 59 minutes give 0 whole hours, shown as 1 hour; 50 minutes gives 1
            // hour and 5 h 59 min gives 5.
            long hours = toHours(delta);
            message = (hours <= 0 ? 1 : hours) + ONE_HOUR_AGO;
        } else if (delta < 48L * ONE_HOUR) {
            message = "昨天";
        } else if (delta < 30L * ONE_DAY) {
            long days = toDays(delta);
            message = (days <= 0 ? 1 : days) + ONE_DAY_AGO;
        } else if (delta < 336L * ONE_DAY) {
            // Months are whole 30-day blocks: 30 to 59 days give 1 and 335 days give 11.
            long months = toMonths(delta);
            message = (months <= 0 ? 1 : months) + ONE_MONTH_AGO;
        } else {
            // From 336 to 364 days toYears returns 0, shown as 1 year; 730 days give 2.
            long years = toYears(delta);
            message = (years <= 0 ? 1 : years) + ONE_YEAR_AGO;
        }
        return message;
    }

    /**
     * Each helper truncates by integer division and builds on the previous one, so toHours of
     * 7,199,999 ms is 1: 7199 seconds, 119 minutes, 1 hour.
     */
    private static long toSeconds(long date) {
        return date / 1000L;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date) {
        return toHours(date) / 24L;
    }

    /**
     * toMonths and toYears both divide whole days, by 30 and by 365.
     */
    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }
    private static long toYears(long date) {
        return toDays(date) / 365L;
    }

    /**
     * 显示弹出窗
     */
    private PopupWindow mMorePopupWindow;
    /**
     * Natural size of the popup content, measured in showMore before showing and used to offset
     * the popup from its anchor.
     */
    private int mShowMorePopupWindowWidth;
    private int mShowMorePopupWindowHeight;

    /**
     * Builds a new share popup on each call, anchored on the tapped button, and wires its four
     * entries to Weibo, WeChat chat, WeChat timeline and QQ sharing of moment mf.
     */
    private void showMore(final View parent, final MomentInfo mf) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.layout_more, null, false);
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mMorePopupWindow = new PopupWindow(view, width, height);
        // PopupWindow needs a background for outside touches to dismiss it on older Android
        // releases, so an empty BitmapDrawable is set.
        mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置外部可点击
        mMorePopupWindow.setOutsideTouchable(true);
        // 设置可触摸
        mMorePopupWindow.setTouchable(true);
        // UNSPECIFIED specs let the content measure at its natural size before it is attached, so
        // the offsets below can use that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        // 获取需要显示的View的高宽
        mShowMorePopupWindowWidth = view.getMeasuredWidth();
        mShowMorePopupWindowHeight = view.getMeasuredHeight();
        View contentView = mMorePopupWindow.getContentView(); // 获取布局文件
        // 获取布局文件中的具体子View
        View likeView = contentView.findViewById(R.id.like);
        View commentView = contentView.findViewById(R.id.comment);
        View weixinView = contentView.findViewById(R.id.weixin);
        View circleView = contentView.findViewById(R.id.pyq);
        // The entry with id comment starts a Weibo share of this moment through sendMultiMessage.
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMultiMessage(true, true, true, false, false, false,mf);
            }
        });
        weixinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 初始化一个WXWebpageObject对象
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "http://viewer.maka.im/k/01R4PRSO";

                // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // For a chat share the app label is the title and the moment text the description;
                // the timeline handler below puts them the other way round.
                msg.title = "来自柠萌APP";
                msg.description = mf.getM_txt();
                Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.share_hh);
                msg.thumbData = Util.bmpToByteArray(thumb, true);

                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction is webpage followed by the current milliseconds, so each request
                // carries its own id.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;

                // 调用api接口发送数据到微信
                CheeseDetailActivity.api.sendReq(req);
            }
        });

        circleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 初始化一个WXWebpageObject对象
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "http://viewer.maka.im/k/01R4PRSO";

                // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.description = "来自柠萌APP";
                msg.title = mf.getM_txt();
                Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.share_hh);
                msg.thumbData = Util.bmpToByteArray(thumb, true);

                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

                // 调用api接口发送数据到微信
                CheeseDetailActivity.api.sendReq(req);
            }
        });
        // QQ分享的监听器
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Of the four entries only this one closes the popup before sharing.
                mMorePopupWindow.dismiss();
                //进行分享
                // 新建QQ分享对象
                final String APP_ID = "YOUR_QQ_APP_ID";
                // A new QQShare is made on every tap and kept in mQQShare, where doShareToQQ reads
                // it.
                mQQShare = new QQShare(mContext, QQAuth.createInstance(APP_ID, mContext).getQQToken());
                final Bundle params = new Bundle();
                // 标题
                params.putString(QQShare.SHARE_TO_QQ_TITLE, "来自柠萌的消息：");
                // 描述
                params.putString(QQShare.SHARE_TO_QQ_SUMMARY, mf.getM_txt());
                // 类型
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
                        QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
                // 应用名
                params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "柠萌");
                // 目标地址
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "http://viewer.maka.im/k/01R4PRSO");
                // 图片路径
                if (mf.getPics().size() != 0) {
                    // The image is the thumbnail of the moment's first picture on the server, or a
                    // fixed image when the moment has none.
                    params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, GetServerUrl.getUrl() + "/upload/thumbnail/" + mf.getPics().get(0).getPic_name());
                } else {
                    params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
                }
                params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 0);
                // 分享
                doShareToQQ(params);
            }
        });

        if (mMorePopupWindow.isShowing()) {
            mMorePopupWindow.dismiss();
        } else {
            // The x offset moves the popup left by its own width so it ends at the anchor's left
            // edge; the y offset lifts it by half of popup plus anchor height to centre them. An
            // 80 px popup and a 40 px button give -60: the popup top sits 20 px above the button
            // top and both centres meet 20 px below it.
            int heightMoreBtnView = parent.getHeight();
            mMorePopupWindow.showAsDropDown(parent, -mShowMorePopupWindowWidth,
                    -(mShowMorePopupWindowHeight + heightMoreBtnView) / 2);
        }
    }

    /**
     * 分享的具体实现
     *
     * @param params
     */
    private void doShareToQQ(final Bundle params) {
        // Runs the QQ share call on a new thread with the Bundle built in showMore; each of the
        // listener's three outcomes shows a toast through QQUtil, errors with the SDK's message
        // appended.
        new Thread(new Runnable() {

            @Override
            public void run() {
                mQQShare.shareToQQ(mContext, params, new IUiListener() {

                    @Override
                    public void onCancel() {
                        QQUtil.toastMessage(mContext, "取消分享");
                    }

                    @Override
                    public void onComplete(Object response) {
                        QQUtil.toastMessage(mContext, "分享成功");
                    }

                    @Override
                    public void onError(UiError e) {
                        QQUtil.toastMessage(mContext, "出错啦!" + e.errorMessage, "e");
                    }
                });

            }
        }).start();
    }

    //微博
    private void sendMultiMessage(boolean hasText, boolean hasImage,
                                  boolean hasWebpage, boolean hasMusic, boolean hasVideo,
                                  boolean hasVoice,MomentInfo mf) {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        // The text is the moment text followed by --from and the author's nickname; the image and
        // webpage parts come from getImageObj and getWebpageObj.
        weiboMessage.textObject = getTextObj(mf.getM_txt()+"--from "+mf.getUser().getUser_nick_name());
        weiboMessage.imageObject = getImageObj();
        weiboMessage.mediaObject = getWebpageObj();

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current milliseconds serve as the transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        AuthInfo authInfo = new AuthInfo(mContext, "YOUR_WEIBO_APP_KEY",
                "http://www.sina.com",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // A saved token is passed if AccessTokenKeeper has one, otherwise an empty string; on a
        // completed authorization the listener parses the returned Bundle into a new token and
        // saves it, so the next share reads it here.
        Oauth2AccessToken accessToken = AccessTokenKeeper
                .readAccessToken(mContext);
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        mWeiboShareAPI.sendRequest(mContext, request, authInfo, token,
                new WeiboAuthListener() {

                    @Override
                    public void onWeiboException(WeiboException arg0) {
                    }

                    @Override
                    public void onComplete(Bundle bundle) {
                        Oauth2AccessToken newToken = Oauth2AccessToken
                                .parseAccessToken(bundle);
                        AccessTokenKeeper.writeAccessToken(mContext,
                                newToken);
                        Toast.makeText(mContext,
                                "onAuthorizeComplete token = "
                                        + newToken.getToken(), Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private TextObject getTextObj(String str) {
        TextObject textObject = new TextObject();
        textObject.text = str;
        return textObject;
    }

    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        // identify gets a fresh GUID on each call, so each share's webpage object has its own id;
        // the thumbnail is the launcher icon from getThumbBitmap.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = "柠萌";
        mediaObject.description = "带给你不一样的社交享受";
        // 设置 Bitmap 类型的缩略图到网页对象里

        mediaObject.setThumbImage(getThumbBitmap());
        mediaObject.actionUrl = "http://viewer.maka.im/k/01R4PRSO";
        mediaObject.defaultText = "柠萌APP";
        return mediaObject;
    }

    public Bitmap getThumbBitmap() {
        // The cast needs the launcher icon to resolve to a BitmapDrawable; a drawable of another
        // kind throws ClassCastException.
        Bitmap bitmap =
                ((BitmapDrawable) mContext.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();

        return bitmap;
    }


    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // The same BitmapDrawable requirement holds for introduce_map.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mContext.getResources()
                .getDrawable(R.drawable.introduce_map);
        imageObject.setImageObject(bitmapDrawable.getBitmap());
        return imageObject;
    }

    private String buildTransaction(final String type) {
        // A null type gives the bare milliseconds; otherwise the type is put in front, so webpage
        // at 5000 ms gives webpage5000.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * 根据字节获取bitmap并且进行压缩处理
     *
     * @param imageInfo
     * @return
     */
    public static Bitmap getBitmapByBytes(byte[] imageInfo) {
        // Decodes the bytes twice: first only for bounds, then with inSampleSize set to the
        // smallest power of two that brings both sides to at most 200 px. 1000 by 600 goes 1, 2,
        // 4, 8 and decodes near 125 by 75. imageInfo must not be null; bytes that cannot be
        // decoded leave size at 1 and the final decode returns null.
        int size = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageInfo, 0, imageInfo.length, options);

        int height = options.outHeight;
        int width = options.outWidth;
        // The loop tests the quotient with a strict greater-than, so a side of exactly 200 needs
        // no further halving; 400 by 400 stops at size 2.
        while (height / size > 200 || width / size > 200) {
            size *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        return BitmapFactory.decodeByteArray(imageInfo, 0, imageInfo.length, options);

    }


}
