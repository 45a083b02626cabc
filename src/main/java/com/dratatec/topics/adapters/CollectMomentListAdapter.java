/*
 * Binds a list of collected moments to rows and lets the user like a moment, comment on it, reply
 * to a comment and toggle its collected state, all from the row. getView fills a ViewHolder that
 * is cached on each recycled row. The click handlers it installs change the visible views and the
 * matching CollectInfo in mDatas at once, then queue a server Task through TaskService without
 * waiting for a reply. The comment dialog and the sticker picker (writeComment, sendBQB,
 * createEmotionGridView) are given the row's comment container and position, so they can show and
 * store the new comment locally. The static format method turns a timestamp into the relative-age
 * label used for the post and collect dates.
 */
package com.dratatec.topics.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dratatec.topics.R;
import com.dratatec.topics.entity.bean.CollectInfo;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.service.GetServerUrl;
import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.task.Task;
import com.dratatec.topics.tools.LinkMovementClickMethod;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.SortConvList;
import com.dratatec.topics.tools.util.DisplayUtils;
import com.dratatec.topics.tools.util.EmotionUtils;
import com.dratatec.topics.ui.PrivateMomentActivity;
import com.dratatec.topics.view.MyGridView;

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
 * 收藏动态列表ListView的适配器
 */
public class CollectMomentListAdapter extends BaseAdapter {
    /**
     * Screen density, read once in the constructor. getView uses it only to choose the width of
     * the name field in ems.
     */
    private int mDensityDPI;
    /**
     * Held as an Activity rather than a plain Context because the constructor needs
     * getWindowManager and the avatar click needs startActivityForResult.
     */
    private Activity mContext;
    /**
     * Row data. The click handlers and dialogs look items up here by position when they are
     * clicked, not when the row was bound, so they act on whatever list this field holds at that
     * moment.
     */
    List<CollectInfo> mDatas;

    public CollectMomentListAdapter(Activity context, List<CollectInfo> data) {
        // Keeps the caller's list reference. Sorting and insertion here therefore change the
        // caller's list as well.
        mContext = context;
        mDatas = data;
        //获取当前设备分辨率
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics are read only here, so this adapter does not see a later density change.
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensityDPI = dm.densityDpi;
    }

    //列表排序并刷新
    public void sortConvList() {
        // Sorts the list in place with the SortConvList comparator, which defines the ordering,
        // and then redraws.
        SortConvList sortConvList = new SortConvList();
        Collections.sort(mDatas, sortConvList);
        notifyDataSetChanged();
    }

    //列表头部添加一项并刷新
    public void addNewConversation(CollectInfo conv) {
        // Inserts the item first and shifts every other item down one index. Unlike getCount, this
        // throws if mDatas is null.
        mDatas.add(0, conv);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list instead of failing.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public CollectInfo getItem(int position) {
        // Only a null list is guarded here. An out-of-range index still throws from the list.
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the index, so ids change whenever sortConvList or addNewConversation reorders
        // the rows.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final so that the anonymous click handlers below can capture it.
        final CollectInfo convItem = mDatas.get(position);
        final ViewHolder viewHolder;
        // Views are looked up once per inflated row and stored in the tag, and recycled rows reuse
        // them. Every visibility, text and listener below must therefore be set for every item, or
        // the previous item's state stays visible.
        if (convertView == null) {
            // Inflated without a parent, so the layout params on the item layout's root are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.collect_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.headIcon = (ImageView) convertView.findViewById(R.id.moment_item_head_icon);
            viewHolder.convName = (TextView) convertView.findViewById(R.id.moment_item_name);
            viewHolder.convContentText = (TextView) convertView.findViewById(R.id.moment_content_txt);
            viewHolder.commentArea = (LinearLayout) convertView.findViewById(R.id.moment_list_item_comment_area);
            viewHolder.gridView = (MyGridView) convertView.findViewById(R.id.moment_list_item_gridview);
            viewHolder.commentBtn = (ImageButton) convertView.findViewById(R.id.moment_comment_btn);
            viewHolder.likeArea = (LinearLayout) convertView.findViewById(R.id.moment_list_item_praise_area);
            viewHolder.likeTxt = (TextView) convertView.findViewById(R.id.like_txt_area);
            viewHolder.likeBtn = (ImageButton) convertView.findViewById(R.id.moment_praise_btn);
            viewHolder.likeTxtPlus = (TextView) convertView.findViewById(R.id.moment_praise_animation);
            viewHolder.cbtn = (ImageButton) convertView.findViewById(R.id.moment_collect);
            viewHolder.collectDate = (TextView) convertView.findViewById(R.id.collect_item_date);
            // Name width grows with density: 160 dpi or less gives 6 ems, up to 240 dpi gives 8,
            // and anything higher gives 10. For example, a 320 dpi screen gets 10. This is set
            // only at inflation because density is the same for every row.
            if (mDensityDPI <= 160) {
                viewHolder.convName.setEms(6);
            } else if (mDensityDPI <= 240) {
                viewHolder.convName.setEms(8);
            } else {
                viewHolder.convName.setEms(10);
            }
            viewHolder.datetime = (TextView) convertView.findViewById(R.id.moment_item_date);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.convName.setText(convItem.getUser().getUser_nick_name());
        // Server timestamps must begin with a 19-character "yyyy-MM-dd HH:mm:ss" prefix. substring
        // throws on a shorter string, and only ParseException is caught here.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String newTime = "";
        try {
            // If parsing fails, newTime stays empty and the label shows only its fixed prefix.
            newTime = CollectMomentListAdapter.format(s.parse(convItem.getM_create_time().substring(0, 19)));
        } catch (ParseException e) {

            e.printStackTrace();
        }
        viewHolder.datetime.setText("发表于" + newTime);
        String newTime2 = "";
        try {
            // The collect time is parsed the same way. If parsing fails, the collect-date label is
            // left empty.
            newTime2 = CollectMomentListAdapter.format(s.parse(convItem.getCollect_time().substring(0, 19)));
        } catch (ParseException e) {

            e.printStackTrace();
        }
        viewHolder.collectDate.setText(newTime2);
        viewHolder.convContentText.setText(convItem.getM_txt());
        // The avatar comes only from the in-memory cache, keyed by user name. Nothing here loads
        // it from elsewhere on a miss.
        Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(convItem.getUser().getUser_name());
        // When the avatar is not in the memory cache, the row shows the default avatar.
        if (bitmap != null) {
            viewHolder.headIcon.setImageBitmap(bitmap);
        } else {
            viewHolder.headIcon.setImageResource(R.drawable.default_avatar);
        }
        viewHolder.headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the poster's moment page. The result comes back to the hosting activity's
                // onActivityResult with request code 10011.
                Intent i = new Intent(mContext, PrivateMomentActivity.class);
                i.putExtra("user_id", convItem.getUser().getUser_id());
                i.putExtra("user_name", convItem.getUser().getUser_name());
                i.putExtra("user_nick_name", convItem.getUser().getUser_nick_name());
                mContext.startActivityForResult(i, 10011);
            }
        });
        //图片显示gridview
        if (convItem.getPics() == null || convItem.getPics().size() == 0) {
            // Hidden explicitly because a recycled row may have left the grid visible.
            viewHolder.gridView.setVisibility(View.GONE);
        } else {
            viewHolder.gridView.setVisibility(View.VISIBLE);
            int picsNum = convItem.getPics().size();
            // Column count follows the picture count: 1 picture gives 1 column, 2 or 4 give 2 (so
            // 4 form a 2×2 square), and any other count gives 3. For example, 5 pictures show as a
            // row of 3 and a row of 2.
            if (picsNum == 1) {
                viewHolder.gridView.setNumColumns(1);
            } else if (picsNum == 2 || picsNum == 4) {
                viewHolder.gridView.setNumColumns(2);
            } else {
                viewHolder.gridView.setNumColumns(3);
            }
            ArrayList<CollectInfo.MomentPhotoInfo> als = convItem.getPics();
            // ListItem_GridViewAdapter takes MomentInfo photo objects, so each CollectInfo photo
            // is copied into a new object, carrying only its id and name.
            ArrayList<MomentInfo.MomentPhotoInfo> alls = new ArrayList<>();
            for (CollectInfo.MomentPhotoInfo al : als) {
                MomentInfo.MomentPhotoInfo mmpf = new MomentInfo.MomentPhotoInfo();
                mmpf.setPic_id(al.getPic_id());
                mmpf.setPic_name(al.getPic_name());
                alls.add(mmpf);
            }
            // A new adapter is built on every bind, so a recycled grid never shows the previous
            // item's pictures.
            ListItem_GridViewAdapter listItem_gridViewAdapter = new ListItem_GridViewAdapter(mContext, alls);
            viewHolder.gridView.setAdapter(listItem_gridViewAdapter);
        }
        viewHolder.commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null comment means a top-level comment, which is addressed to the moment's
                // author.
                writeComment(convItem, null, viewHolder.commentArea, position);
            }
        });

        //点赞列表
        if (convItem.getPraises() == null || convItem.getPraises().size() == 0) {
            viewHolder.likeArea.setVisibility(View.GONE);
        } else {
            viewHolder.likeArea.setVisibility(View.VISIBLE);
            // Builds "♡、a、b" by appending each nickname after a separator. The replace then turns
            // the leading "♡、" into "♡ ", so two likers a and b read "♡ a、b".
            viewHolder.likeTxt.setText("♡");
            for (CollectInfo.MomentPraiseInfo mpif : convItem.getPraises()) {
                viewHolder.likeTxt.append("、" + mpif.getUser_nick_name());
            }
            viewHolder.likeTxt.setText(("" + viewHolder.likeTxt.getText()).replaceAll("♡、", "♡ "));
        }
        //点赞按钮设置点击事件
        viewHolder.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three cases. With no likes yet, my like is added. With likes but none
                // of them mine, mine is appended. If my like is among them, it is removed. The UI
                // changes immediately, and the server is told through MOMENT_LIKE or
                // MOMENT_LIKE_CANCEL.
                if (convItem.getPraises() == null || convItem.getPraises().size() == 0) {
                    viewHolder.likeArea.setVisibility(View.VISIBLE);
                    // The label is rebuilt from scratch here, so it needs no separator cleanup.
                    viewHolder.likeTxt.setText("♡ " + JMessageClient.getMyInfo().getNickname());
                    CollectInfo.MomentPraiseInfo myPraise = new CollectInfo.MomentPraiseInfo();
                    myPraise.setUser_id((int) JMessageClient.getMyInfo().getUserID());
                    myPraise.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                    myPraise.setUser_name(JMessageClient.getMyInfo().getUserName());
                    // Written into the item held in mDatas at this position, so the next bind of
                    // the row shows this like as well.
                    mDatas.get(position).getPraises().add(myPraise);
                    // The "+1" label plays the applaud animation. A Handler created on this
                    // UI-thread click hides it after 1000 ms, whether or not the animation has
                    // finished.
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.applaud_animation);
                    viewHolder.likeTxtPlus.setVisibility(View.VISIBLE);
                    viewHolder.likeTxtPlus.setText("+1");
                    viewHolder.likeTxtPlus.startAnimation(animation);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.likeTxtPlus.setVisibility(View.GONE);
                        }
                    }, 1000);

                    HashMap<String, Object> mHashMap = new HashMap<>();
                    mHashMap.put("m_id1", convItem.getM_id());
                    // Only the moment id is sent, under the key m_id1. Every task queued in this
                    // adapter uses that same key.
                    TaskService.newTask(new Task(Task.MOMENT_LIKE, mHashMap));
                } else {
                    ArrayList<CollectInfo.MomentPraiseInfo> mmpifs = convItem.getPraises();
                    ArrayList<CollectInfo.MomentPraiseInfo> mmpifs2 = new ArrayList<>();
                    // Scans every like and matches the current user by user name. All other likes
                    // are copied into mmpifs2, which replaces the list if a match is found.
                    boolean flagLike = false;

                    for (int i = 0; i < mmpifs.size(); i++) {
                        if (mmpifs.get(i).getUser_name().equals(JMessageClient.getMyInfo().getUserName())) {
                            flagLike = true;
                            HashMap<String, Object> mHashMap = new HashMap<>();
                            mHashMap.put("m_id1", convItem.getM_id());
                            // Queued inside the loop, so it is sent once for each entry that
                            // matches the current user.
                            TaskService.newTask(new Task(Task.MOMENT_LIKE_CANCEL, mHashMap));
                        } else {
                            mmpifs2.add(mmpifs.get(i));
                        }
                    }

                    if (!flagLike) {
                        // Existing text such as "♡ a" becomes "♡ a、me", with the separator placed
                        // before my nickname.
                        viewHolder.likeTxt.append("、" + JMessageClient.getMyInfo().getNickname());
                        CollectInfo.MomentPraiseInfo myPraise = new CollectInfo.MomentPraiseInfo();
                        myPraise.setUser_id((int) JMessageClient.getMyInfo().getUserID());
                        myPraise.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                        myPraise.setUser_name(JMessageClient.getMyInfo().getUserName());
                        mDatas.get(position).getPraises().add(myPraise);
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.applaud_animation);
                        viewHolder.likeTxtPlus.setVisibility(View.VISIBLE);
                        viewHolder.likeTxtPlus.setText("+1");
                        viewHolder.likeTxtPlus.startAnimation(animation);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.likeTxtPlus.setVisibility(View.GONE);
                            }
                        }, 1000);

                        HashMap<String, Object> mHashMap = new HashMap<>();
                        mHashMap.put("m_id1", convItem.getM_id());
                        TaskService.newTask(new Task(Task.MOMENT_LIKE, mHashMap));

                        viewHolder.likeTxt.setText(("" + viewHolder.likeTxt.getText()).replaceAll("♡、", "♡ "));
                    } else {
                        // Stores the list of everyone except the current user, then rebuilds the
                        // label from the item's likes the same way as when binding.
                        mDatas.get(position).setPraises(mmpifs2);
                        viewHolder.likeTxt.setText("♡");
                        for (CollectInfo.MomentPraiseInfo mpif : convItem.getPraises()) {
                            viewHolder.likeTxt.append("、" + mpif.getUser_nick_name());
                        }
                        viewHolder.likeTxt.setText(("" + viewHolder.likeTxt.getText()).replaceAll("♡、", "♡ "));
                        // If mine was the only like, the whole like area is hidden.
                        if (mDatas.get(position).getPraises() == null || mDatas.get(position).getPraises().size() == 0) {
                            viewHolder.likeArea.setVisibility(View.GONE);
                        }

                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.applaud_animation);
                        viewHolder.likeTxtPlus.setVisibility(View.VISIBLE);
                        // The same animation as when liking, but labelled "-1" to mark the
                        // removal.
                        viewHolder.likeTxtPlus.setText("-1");
                        viewHolder.likeTxtPlus.startAnimation(animation);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.likeTxtPlus.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                }
            }
        });


        //评论列表
        if (convItem.getComments() == null || convItem.getComments().size() == 0) {
            viewHolder.commentArea.setVisibility(View.GONE);
            // A comment written here shows the area again, without the recycled row's old ones.
            viewHolder.commentArea.removeAllViews();
        } else {
            // Any exception while building comment lines stops the loop and is only logged. Lines
            // already added stay, later comments are skipped, and the row is still returned.
            try {
                viewHolder.commentArea.setVisibility(View.VISIBLE);
                // Cleared first, otherwise a recycled row would keep the previous item's comment
                // views.
                viewHolder.commentArea.removeAllViews();
                for (final CollectInfo.MomentCommentInfo mcf : convItem.getComments()) {
                    TextView tx = new TextView(mContext);
                    tx.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    // A comment whose sender id equals its target id is drawn as "name:text".
                    // Otherwise it is drawn as "name@target:text".
                    if (mcf.getUser_id() == mcf.getUser_to_id()) {
                        SpannableString spannableString = new SpannableString(mcf.getUser_nick_name());
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Tapping the sender's name opens a reply dialog, unless the
                                // sender is the current user, compared by user name.
                                if (!mcf.getUser_name().equals(JMessageClient.getMyInfo().getUserName()))
                                    writeComment(convItem, mcf, viewHolder.commentArea, position);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                            }
                        };
                        // The span covers the whole nickname. It responds to touches only because
                        // LinkMovementClickMethod is set on the view below.
                        spannableString.setSpan(clickableSpan, 0, mcf.getUser_nick_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tx.setText(spannableString);
                        // If getBQBImgByName returns exactly the comment text, the comment is
                        // treated as plain text. Otherwise its result names a sticker file under
                        // /DefaultBQB/ on the server.
                        if (EmotionUtils.getBQBImgByName(mcf.getComment_txt()).equals(mcf.getComment_txt())) {
                            tx.setTextSize(16);
                            tx.append(":" + mcf.getComment_txt());
                        } else {
                            // Glide loads the sticker asynchronously, so the ":" and the image are
                            // appended to this comment's TextView after the row may already be on
                            // screen.
                            Glide.with(mContext).load(GetServerUrl.getUrl() + "/DefaultBQB/" + EmotionUtils.getBQBImgByName(mcf.getComment_txt())).asBitmap().fitCenter().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // The text size is set to 80 only to read its pixel value as
                                    // the square side of the sticker bitmap, then set back to 16.
                                    // For example, at a scaled density of 2.0, 80 sp is 160 px, so
                                    // the sticker is drawn at 160×160.
                                    tx.setTextSize(80);
                                    int size = (int) tx.getTextSize();
                                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(resource, size, size, true);
                                    tx.setTextSize(16);
                                    // A one-character placeholder carries the ImageSpan, so the
                                    // bitmap is drawn in place of that character.
                                    SpannableString spannableString = new SpannableString("1");
                                    ImageSpan span = new ImageSpan(mContext, scaleBitmap);
                                    spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tx.append(":");
                                    tx.append(spannableString);
                                }
                            });
                        }
                        tx.setMovementMethod(LinkMovementClickMethod.getInstance());

                    } else {
                        SpannableString spannableString = new SpannableString(mcf.getUser_nick_name());
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Comment id -1 marks the comments the dialogs below add locally.
                                // These cannot be replied to until the list is reloaded from the
                                // server.
                                if (mcf.getComment_id() != -1 && !mcf.getUser_name().equals(JMessageClient.getMyInfo().getUserName()))
                                    writeComment(convItem, mcf, viewHolder.commentArea, position);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                            }
                        };
                        spannableString.setSpan(clickableSpan, 0, mcf.getUser_nick_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        SpannableString spannableString2 = new SpannableString(mcf.getUser_to_nick_name());
                        ClickableSpan clickableSpan2 = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Tapping the target's name only shows that name in a toast.
                                Toast.makeText(mContext, mcf.getUser_to_nick_name(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                            }
                        };
                        spannableString2.setSpan(clickableSpan2, 0, mcf.getUser_to_nick_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        tx.setText(spannableString);
                        tx.append("@");
                        tx.append(spannableString2);
                        if (EmotionUtils.getBQBImgByName(mcf.getComment_txt()).equals(mcf.getComment_txt())) {
                            tx.setTextSize(16);
                            tx.append(":" + mcf.getComment_txt());
                        } else {
                            Glide.with(mContext).load(GetServerUrl.getUrl() + "/DefaultBQB/" + EmotionUtils.getBQBImgByName(mcf.getComment_txt())).asBitmap().fitCenter().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    tx.setTextSize(80);
                                    int size = (int) tx.getTextSize();
                                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(resource, size, size, true);
                                    tx.setTextSize(16);
                                    SpannableString spannableString = new SpannableString("1");
                                    ImageSpan span = new ImageSpan(mContext, scaleBitmap);
                                    spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tx.append(":");
                                    tx.append(spannableString);
                                }
                            });
                        }

                        tx.setMovementMethod(LinkMovementClickMethod.getInstance());
                        // Tapping elsewhere on the line also opens a reply, under the same two
                        // conditions as tapping the sender's name.
                        tx.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mcf.getComment_id() != -1)
                                    if (!mcf.getUser_name().equals(JMessageClient.getMyInfo().getUserName()))
                                        writeComment(convItem, mcf, viewHolder.commentArea, position);
                            }
                        });
                    }
                    viewHolder.commentArea.addView(tx);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // isCollect 0 shows the empty icon and collects on tap. 1 shows the filled icon and
        // uncollects on tap. Any other value hides the button.
        if (convItem.getIsCollect() == 0) {
            viewHolder.cbtn.setVisibility(View.VISIBLE);
            viewHolder.cbtn.setBackgroundResource(R.drawable.icon_collect);
            viewHolder.cbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collectWay(viewHolder.cbtn, position, convItem);
                }
            });

        } else if (convItem.getIsCollect() == 1) {
            viewHolder.cbtn.setVisibility(View.VISIBLE);
            viewHolder.cbtn.setBackgroundResource(R.drawable.icon_collected);
            viewHolder.cbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelCollectWay(viewHolder.cbtn, position, convItem);
                }
            });
        } else {
            viewHolder.cbtn.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Sets the filled icon, queues COLLECT_MOMENT and marks the item collected in mDatas. It then
     * rewires the same button to cancelCollectWay, so repeated taps alternate between the two
     * methods without rebinding the row.
     */
    private void collectWay(final ImageButton imgbtn, final int position
            , final CollectInfo convItem) {
        imgbtn.setBackgroundResource(R.drawable.icon_collected);
        HashMap<String, Object> mHashMap = new HashMap<>();
        mHashMap.put("m_id1", convItem.getM_id());
        TaskService.newTask(new Task(Task.COLLECT_MOMENT, mHashMap));
        mDatas.get(position).setIsCollect(1);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCollectWay(imgbtn, position, convItem);
            }
        });
    }

    /**
     * Mirror of collectWay. It restores the empty icon, queues CANCEL_COLLECT_MOMENt, sets
     * isCollect to 0 and rewires the button back to collectWay. The item stays in the list
     * afterwards.
     */
    private void cancelCollectWay(final ImageButton imgbtn, final int position
            , final CollectInfo convItem) {
        imgbtn.setBackgroundResource(R.drawable.icon_collect);
        HashMap<String, Object> mHashMap = new HashMap<>();
        mHashMap.put("m_id1", convItem.getM_id());
        TaskService.newTask(new Task(Task.CANCEL_COLLECT_MOMENt, mHashMap));
        mDatas.get(position).setIsCollect(0);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectWay(imgbtn, position, convItem);
            }
        });
    }

    /**
     * Replaces the list reference and redraws. Handlers created earlier look up mDatas at click
     * time, so from now on they act on the new list.
     */
    public void refresh(List<CollectInfo> data) {
        mDatas = data;
        this.notifyDataSetChanged();
    }

    /**
     * Opens a bottom dialog that shows the moment (text, pictures, author and raw creation time)
     * with an input field. A null mcf means commenting on the moment; otherwise the dialog replies
     * to that comment. On submit it queues MOMENT_COMMENT, appends a line to linearLayout and adds
     * a matching comment to the item at position, without waiting for the server.
     */
    private void writeComment(final CollectInfo mif, final CollectInfo.MomentCommentInfo mcf, final LinearLayout linearLayout, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View vv = LayoutInflater.from(mContext).inflate(R.layout.dialog_write_comment_with_button, null);
        builder.setView(vv);
        TextView tx = (TextView) vv.findViewById(R.id.moment_comment_txt);
        tx.setText(mif.getM_txt());
        Button btn = (Button) vv.findViewById(R.id.commit_comment_btn);
        final EditText edxt = (EditText) vv.findViewById(R.id.dialog_write_comment_editxt);
        final TextView commentName = (TextView) vv.findViewById(R.id.comment_user_name);
        final ImageView commentHead = (ImageView) vv.findViewById(R.id.comment_user_head);
        final TextView commentDate = (TextView) vv.findViewById(R.id.comment_user_date);
        final MyGridView gridView = (MyGridView) vv.findViewById(R.id.moment_comment_gridview);
        TextView commentTag = (TextView) vv.findViewById(R.id.moment_comment_tag);
        final ImageView bqb = (ImageView) vv.findViewById(R.id.bqb);

        edxt.setFocusable(true);
        edxt.setFocusableInTouchMode(true);
        edxt.requestFocus();
        // The keyboard is requested about a second later, once the dialog is showing and the field
        // holds focus. The timer ends with it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) edxt.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edxt, 0);
                timer.cancel();
            }

        }, 998);

        // Uses the same picture-count-to-columns rule as getView.
        if (mif.getPics() == null || mif.getPics().size() == 0) {
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            int picsNum = mif.getPics().size();
            if (picsNum == 1) {
                gridView.setNumColumns(1);
            } else if (picsNum == 2 || picsNum == 4) {
                gridView.setNumColumns(2);
            } else {
                gridView.setNumColumns(3);
            }
            ArrayList<CollectInfo.MomentPhotoInfo> als = mif.getPics();
            ArrayList<MomentInfo.MomentPhotoInfo> alls = new ArrayList<>();
            for (CollectInfo.MomentPhotoInfo al : als) {
                MomentInfo.MomentPhotoInfo mmpf = new MomentInfo.MomentPhotoInfo();
                mmpf.setPic_id(al.getPic_id());
                mmpf.setPic_name(al.getPic_name());
                alls.add(mmpf);
            }
            ListItem_GridViewAdapter listItem_gridViewAdapter = new ListItem_GridViewAdapter(mContext, alls);
            gridView.setAdapter(listItem_gridViewAdapter);
        }

        // Unlike the list row, a cache miss here leaves whatever image the dialog layout provides.
        Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(mif.getUser().getUser_name());
        if (bitmap != null) {
            commentHead.setImageBitmap(bitmap);
        }
        commentName.setText(mif.getUser().getUser_nick_name());
        // Shows the first 19 characters of the raw creation time, not the relative form used in
        // the list.
        commentDate.setText(mif.getM_create_time().substring(0, 19));
        // The reply header is filled only when replying to a comment.
        if (mcf != null)
            commentTag.setText("回复@" + mcf.getUser_nick_name() + "的评论：" + mcf.getComment_txt());
        // Created before the listeners are attached so that they can dismiss it.
        final Dialog dialog = builder.create();
        bqb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to stickers opens the picker with the same target and closes this
                // dialog, discarding any text already typed.
                sendBQB(mif, mcf, linearLayout, position);
                dialog.dismiss();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is rejected. Text made only of spaces is accepted.
                if (edxt.getText().toString().length() == 0) {
                    Toast.makeText(mContext, "内容请不要为空", Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, Object> mHashMap = new HashMap<>();
                    mHashMap.put("m_txt", edxt.getText().toString());
                    mHashMap.put("m_id1", mif.getM_id());
                    if (mcf == null) {
                        // to_user_id is the moment's author for a top-level comment, or the sender
                        // of the comment being replied to.
                        mHashMap.put("to_user_id", mif.getUser().getUser_id());
                    } else {
                        mHashMap.put("to_user_id", mcf.getUser_id());
                    }
                    TaskService.newTask(new Task(Task.MOMENT_COMMENT, mHashMap));

                    // The local line always reads "me@target:text", even for a top-level comment,
                    // where the target is the moment's author.
                    TextView tx = new TextView(mContext);
                    SpannableString spannableString = new SpannableString(JMessageClient.getMyInfo().getNickname());
                    // Both names are spans with empty click handlers, so tapping them on this
                    // locally added line does nothing.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString.setSpan(clickableSpan, 0, JMessageClient.getMyInfo().getNickname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    String toUserNickName;
                    if (mcf == null) {
                        toUserNickName = mif.getUser().getUser_nick_name();
                    } else {
                        toUserNickName = mcf.getUser_nick_name();
                    }
                    SpannableString spannableString2 = new SpannableString(toUserNickName);
                    ClickableSpan clickableSpan2 = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString2.setSpan(clickableSpan2, 0, toUserNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tx.setText(spannableString);
                    tx.append("@");
                    tx.append(spannableString2);
                    tx.append(":" + edxt.getText());
                    tx.setMovementMethod(LinkMovementClickMethod.getInstance());

                    // Made visible in case this is the row's first comment, since getView hid the
                    // area when there were none.
                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.addView(tx);

                    // The stored copy uses -1 for both the target id and the comment id. On the
                    // next bind, the -1 target differs from my id, so the line is drawn in the
                    // "@target" form, and the -1 comment id blocks replies to it.
                    CollectInfo.MomentCommentInfo momentCommentInfo = new CollectInfo.MomentCommentInfo();
                    momentCommentInfo.setComment_txt("" + edxt.getText());
                    momentCommentInfo.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                    momentCommentInfo.setUser_id((int) JMessageClient.getMyInfo().getUserID());
                    momentCommentInfo.setUser_to_nick_name(toUserNickName);
                    momentCommentInfo.setUser_to_id(-1);
                    momentCommentInfo.setComment_id(-1);
                    // Added to the item at this position in the current mDatas, so a later bind
                    // redraws this comment.
                    mDatas.get(position).getComments().add(momentCommentInfo);

                    dialog.dismiss();
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true); //外部点击取消
        // 位置靠近屏幕底部
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.write_dialog);  //添加动画
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Builds a paged sticker picker. Names from EmotionUtils.bQB are split into grids of 50, and
     * each grid is one page of a ViewPager. Choosing a sticker sends it as a comment in the same
     * way as writeComment's submit, with the sticker name as the text.
     */
    private void sendBQB(final CollectInfo mif, final CollectInfo.MomentCommentInfo mcf, final LinearLayout linearLayout, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View vv = LayoutInflater.from(mContext).inflate(R.layout.dialog_bqb, null);
        builder.setView(vv);
        final Dialog dialog = builder.create();

        ViewPager vp_emotion_dashboard = (ViewPager) vv.findViewById(R.id.vp_emotion_dashboard);


        // gridview数据准备
        int gvWidth = DisplayUtils.dp2px(mContext, 340);
        int spacing = DisplayUtils.dp2px(mContext, 0);
        // Each grid is 340 dp wide with 3 columns. Spacing is 0 dp, so itemWidth is a third of
        // gvWidth and gvHeight is four item heights. For example, at 2× density gvWidth is 680 px,
        // itemWidth is 680 / 3 = 226 px and gvHeight is 904 px.
        int itemWidth = (gvWidth - spacing * 6) / 3;
        int gvHeight = itemWidth * 4 + spacing * 5;
        List<GridView> gvs = new ArrayList<>();
        List<String> emotionNames = new ArrayList<>();

        // Stickers appear in the key set's iteration order, which depends on the kind of map
        // behind bQB.
        for (String emojiName : EmotionUtils.bQB.keySet()) {
            emotionNames.add(emojiName);

            // Every 50 names close a page. For example, 120 stickers give pages of 50 and 50
            // inside the loop, plus a page of 20 after it. Only four rows fit the page height, so
            // a full page scrolls within its grid.
            if (emotionNames.size() == 50) {
                GridView gv = createEmotionGridView(emotionNames, gvWidth, spacing, itemWidth, gvHeight, mif, mcf, linearLayout, position, dialog);

                gvs.add(gv);
                // 添加完一个表情gridview后，重新创建emotionNames，否则原来的emotionNames会被清空
                emotionNames = new ArrayList<>();
            }
        }

        // 最后不足50个的时候
        if (emotionNames.size() > 0) {
            GridView gv = createEmotionGridView(emotionNames, gvWidth, spacing, itemWidth, gvHeight, mif, mcf, linearLayout, position, dialog);

            gvs.add(gv);
        }

        // 将多个GridView添加显示到ViewPager中
        EmotionPagerAdapter emotionPagerGvAdapter = new EmotionPagerAdapter(gvs);
        vp_emotion_dashboard.setAdapter(emotionPagerGvAdapter);

        // 設置ViewPage的最終寬、高
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gvWidth, gvHeight);

        vp_emotion_dashboard.setLayoutParams(params);
        dialog.setCanceledOnTouchOutside(true); //外部点击取消
        // 位置靠近屏幕底部
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.write_dialog);  //添加动画
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * 根据表情数据源创建一个表情GridView
     *
     * @param emotionNames 表情名称集合
     * @param gvWidth      表情GridView要占用的总宽度
     * @param padding      GridView的Padding
     * @param itemWidth    GridView Item的宽度
     * @param gvHeight     GridView的高度
     * @return 表情GridView
     */
    private GridView createEmotionGridView(List<String> emotionNames, int gvWidth, int padding, int itemWidth, int gvHeight, final CollectInfo mif, final CollectInfo.MomentCommentInfo mcf, final LinearLayout linearLayout, final int position, final Dialog dialog) {
        // Builds one page: a 3-column grid of gvWidth × gvHeight, with padding used both as inner
        // padding and as cell spacing, backed by an EmotionGvAdapter over these names.
        GridView gv = new GridView(mContext);
        gv.setBackgroundColor(Color.rgb(233, 233, 233));
        gv.setSelector(android.R.color.transparent);
        gv.setNumColumns(3);
        gv.setPadding(padding, padding, padding, padding);
        gv.setHorizontalSpacing(padding);
        gv.setVerticalSpacing(padding);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(gvWidth, gvHeight);

        gv.setLayoutParams(params);

        EmotionGvAdapter adapter = new EmotionGvAdapter(mContext, emotionNames, itemWidth);

        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The name is read from the clicked grid's own adapter, so each page reports its
                // own sticker.
                Adapter itemAdapter = parent.getAdapter();
                if (itemAdapter instanceof EmotionGvAdapter) {
                    EmotionGvAdapter emotionGvAdapter = (EmotionGvAdapter) itemAdapter;

                    String emotionName = emotionGvAdapter.getItem(i);

                    HashMap<String, Object> mHashMap = new HashMap<>();
                    mHashMap.put("m_txt", emotionName);
                    mHashMap.put("m_id1", mif.getM_id());
                    if (mcf == null) {
                        mHashMap.put("to_user_id", mif.getUser().getUser_id());
                    } else {
                        mHashMap.put("to_user_id", mcf.getUser_id());
                    }
                    // The same request as writeComment's submit, with the sticker name sent as
                    // m_txt.
                    TaskService.newTask(new Task(Task.MOMENT_COMMENT, mHashMap));

                    TextView tx = new TextView(mContext);
                    SpannableString spannableString = new SpannableString(JMessageClient.getMyInfo().getNickname());
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString.setSpan(clickableSpan, 0, JMessageClient.getMyInfo().getNickname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    String toUserNickName;
                    if (mcf == null) {
                        toUserNickName = mif.getUser().getUser_nick_name();
                    } else {
                        toUserNickName = mcf.getUser_nick_name();
                    }
                    SpannableString spannableString2 = new SpannableString(toUserNickName);
                    ClickableSpan clickableSpan2 = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                        }
                    };
                    spannableString2.setSpan(clickableSpan2, 0, toUserNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tx.setText(spannableString);
                    tx.append("@");
                    tx.append(spannableString2);
                    // Locally the sticker appears as its name. The image form appears only after a
                    // rebind, when getView resolves the name through EmotionUtils.
                    tx.append(":" + emotionName);
                    tx.setMovementMethod(LinkMovementClickMethod.getInstance());

                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.addView(tx);

                    CollectInfo.MomentCommentInfo momentCommentInfo = new CollectInfo.MomentCommentInfo();
                    momentCommentInfo.setComment_txt(emotionName);
                    momentCommentInfo.setUser_nick_name(JMessageClient.getMyInfo().getNickname());
                    momentCommentInfo.setUser_id((int) JMessageClient.getMyInfo().getUserID());
                    momentCommentInfo.setUser_to_nick_name(toUserNickName);
                    momentCommentInfo.setUser_to_id(-1);
                    momentCommentInfo.setComment_id(-1);
                    // Stored with -1 ids like a typed comment, after which the picker closes.
                    mDatas.get(position).getComments().add(momentCommentInfo);
                    dialog.dismiss();
                }
            }

        });
        return gv;
    }

    /**
     * Per-row view references kept in the row's tag. cbtn is the collect toggle and likeTxtPlus is
     * the floating "+1"/"-1" label.
     */
    private class ViewHolder {
        private ImageView headIcon;
        private TextView convContentText;
        private TextView convName;
        private TextView datetime;

        private LinearLayout commentArea;
        private MyGridView gridView;
        private LinearLayout likeArea;
        private TextView likeTxt;

        private ImageButton commentBtn;
        private ImageButton likeBtn;
        private TextView likeTxtPlus;
        private ImageButton cbtn;
        private TextView collectDate;
    }

    /**
     * Suffixes appended to a count by format, and millisecond spans for its thresholds.
     */
    private static final String ONE_SECOND_AGO = "秒前";

    private static final long ONE_MINUTE = 60000L;
    private static final String ONE_MINUTE_AGO = "分钟前";

    private static final long ONE_HOUR = 3600000L;
    private static final String ONE_HOUR_AGO = "小时前";

    private static final long ONE_DAY = 86400000L;
    private static final String ONE_DAY_AGO = "天前";

    private static final long ONE_WEEK = 604800000L;

    private static final String ONE_MONTH_AGO = "月前";

    private static final String ONE_YEAR_AGO = "年前";

    /**
     * Picks a unit by how long ago date was: under 1 minute gives seconds, under 45 minutes gives
     * minutes, under 24 hours gives hours, and under 48 hours gives a fixed "yesterday" word.
     * Under 30 days gives days, under 336 days gives 30-day months, and anything older gives
     * 365-day years. Counts are truncated and raised to at least 1.
     */
    public static String format(Date date) {

        // A future date gives a negative delta, which falls into the first branch and prints 1
        // second.
        long delta = new Date().getTime() - date.getTime();
        String txt = "";
        if (delta < 1L * ONE_MINUTE) {
            long seconds = toSeconds(delta);
            // For example, a delta of 500 ms truncates to 0 seconds and is shown as 1.
            txt = (seconds <= 0 ? 1 : 1*seconds) + ONE_SECOND_AGO;
        } else if (delta < 45L * ONE_MINUTE) {
            long minutes = toMinutes(delta);
            txt = (minutes <= 0 ? 1 : 1*minutes) + ONE_MINUTE_AGO;
        } else if (delta < 24L * ONE_HOUR) {
            // For example, 50 minutes (3,000,000 ms) is past the 45-minute limit, so it is shown
            // in hours: 3,000,000 / 3,600,000 truncates to 0, which is shown as 1 hour.
            long hours = toHours(delta);
            txt = (hours <= 0 ? 1 : 1*hours) + ONE_HOUR_AGO;
        } else if (delta < 48L * ONE_HOUR) {
            txt = "昨天";
        } else if (delta < 30L * ONE_DAY) {
            long days = toDays(delta);
            // For example, 10.5 days truncates to 10 days.
            txt = (days <= 0 ? 1 : 1*days) + ONE_DAY_AGO;
        } else if (delta < 336L * ONE_DAY) {
            long months = toMonths(delta);
            // For example, 100 days is 100 / 30 = 3 months, and 335 days gives 11.
            txt = (months <= 0 ? 1 : 1*months) + ONE_MONTH_AGO;
        } else {
            long years = toYears(delta);
            // For example, 400 days gives 1 year, and so does 700 days, since 700 / 365 truncates
            // to 1.
            txt = (years <= 0 ? 1 : 1*years) + ONE_YEAR_AGO;
        }
        return txt;
    }

    private static long toSeconds(long date) {
        // Each conversion divides the result of the previous one, truncating at every step.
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


    private static long toMonths(long date) {
        // A month is a fixed 30 days.
        return toDays(date) / 30L;
    }

    private static long toYears(long date) {
        // A year is counted as a fixed 365 days.
        return toDays(date) / 365L;
    }
}
