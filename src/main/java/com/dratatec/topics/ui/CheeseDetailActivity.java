/*
 * Shows a feed of moments in a pull-to-refresh ListView under a header with a cycling background,
 * the user's avatar and nickname, and lets the user write new moments. Feed and publish work is
 * queued as TaskService tasks, and refresh(Object...) handles the results by task code (params[0])
 * and server JSON (params[1]). The arrayList field holds the moments on screen, and the m_id
 * values sent by refresh and load-more come from it. The compose dialog stages picked images as
 * compressed files under GlobalVariate.Updata_ImageFile and tracks them in needToUpLoadImageFiles.
 * A text-only post is queued at once; a post with images is uploaded through UploadService first,
 * and mHandler queues the publish task once the upload succeeds.
 */
package com.dratatec.topics.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.Transition;
import com.google.gson.Gson;
import com.dratatec.topics.R;
import com.dratatec.topics.adapters.MomentListAdapter;
import com.dratatec.topics.adapters.SwingBottomInAnimationAdapter;
import com.dratatec.topics.adapters.WriteLog_GridViewAdapter;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.entity.bean.Photo;
import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.task.Task;
import com.dratatec.topics.tools.BitmapLoader;
import com.dratatec.topics.tools.CompressPicture;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.SharePreferenceManager;
import com.dratatec.topics.tools.connect.GlobalVariate;
import com.dratatec.topics.tools.connect.UploadService;
import com.dratatec.topics.tools.json.JsonFactory;
import com.dratatec.topics.ui.iactivity.LemontreeIActivity;
import com.dratatec.topics.view.RefreshLayout;
import com.dratatec.topics.view.RoundImageView;
import com.dratatec.topics.view.WriteLogGridView;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;

public class CheeseDetailActivity extends Base6Activity implements LemontreeIActivity, IWeiboHandler.Response,IWXAPIEventHandler {
    /**
     * Publish button in the custom action bar. It doubles as a busy indicator:
     * startCameraAnimation spins it and makes it unclickable until a publish or upload result
     * turns it back on.
     */
    private ImageButton txPub;
    public RefreshLayout myRefreshListView;
    /**
     * Reassigned on every onCreate; handleIntent sends its events to this activity's onReq and
     * onResp.
     */
    public static IWXAPI api;
    private ListView listView;
    private int mFlexibleSpaceImageHeight;
    private KenBurnsView imageView;
    private static final boolean TOOLBAR_IS_STICKY = false;
    private static final float MAX_TEXT_SCALE_DELTA = 0.3f;
    private Matrix mMatrix;
    private WriteLogGridView pictureGrid;
    private View vv;
    private EditText edxt;
    private WriteLog_GridViewAdapter gridViewAdapter;
    private ArrayList<Drawable> gridViewData;
    /**
     * Maps each thumbnail Drawable in the compose grid to the path of its staged file. It is
     * cleared on each new picker result and whenever the compose dialog is dismissed.
     */
    public static Map<Drawable, String> needToUpLoadImageFiles;
    /**
     * The last result from the image selector, passed back as default_list so earlier picks come
     * up already selected.
     */
    public static ArrayList<String> mSelectPath;
    /**
     * Form fields for the image upload, cleared before each upload.
     */
    private Map<String, String> params;
    private ArrayList<File> files;
    /**
     * One Photo per uploaded file name; mHandler serializes the list with Gson into m_pics_str
     * after the upload succeeds.
     */
    private ArrayList<Photo> photos;
    private PopupWindow mMorePopupWindow;
    /**
     * Moments on screen. Pull-refresh sends the last element's m_id, and load-more sends the first
     * element's m_id plus the list size.
     */
    private ArrayList<MomentInfo>arrayList;
    private RoundImageView headIcon;
    private TextView userName;
    /**
     * Becomes true only when the initial-load result reaches refresh(...); until then both the
     * refresh and load gestures just stop their indicators.
     */
    private boolean isInital = false;
    /**
     * Post text copied at commit time, because the dialog is already dismissed when mHandler later
     * needs it.
     */
    private String tempEdtTxt = "";
    /**
     * Index of the next header background, stepping through the five constants below.
     */
    private int k_choose = 0;
    /**
     * Request code for a single picked photo, handled in onActivityResult beside code 2 for the
     * multi-selector.
     */
    private final int PICT_CODE = 1;
    private static final int MOTIANLUN = 0;
    private static final int SIYECAO = 1;
    private static final int XIAOQINGXIN = 2;
    private static final int BIRDIMAGE = 3;
    private static final int LEAF = 4;
    private MomentListAdapter adapter;
    /**
     * Size of the "published" popup, measured in showPublicSuccess to position it next to txPub.
     */
    private int mShowMorePopupWindowWidth;
    private int mShowMorePopupWindowHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The WXAPI is set up before super.onCreate, and the launching intent goes through
        // handleIntent with this activity as the event handler.
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
        // Fresco is initialized before any layout is inflated.
        Fresco.initialize(this);
        setContentView(R.layout.activity_detail);
        // Fresh maps on every create; because needToUpLoadImageFiles is static, this also drops
        // any staging entries left over from an earlier instance.
        needToUpLoadImageFiles = new HashMap<>();
        params = new HashMap<>();
        TaskService.addActivity(this);
        resoreTheActionBar();
        listView=(ListView) findViewById(R.id.list);
        myRefreshListView = (RefreshLayout) findViewById(R.id.myrefreshlayout);
        // Initial load with no parameters; its result arrives at refresh(...) under
        // MOMENT_INITAL_FRIEND_CIRCLE and sets isInital.
        Task t =new Task(Task.MOMENT_INITAL_FRIEND_CIRCLE , null);
        TaskService.newTask(t);
        myRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isInital){
                    // If arrayList is empty, arrayList.size()-1 is -1 and get throws; the catch
                    // then stops the spinner instead of queuing a task.
                    try {
                        HashMap<String, Object>mHashMap =new HashMap<>();
                        // The id is turned into a String by concatenating it with "".
                        mHashMap.put("m_id2",""+arrayList.get(arrayList.size()-1).getM_id());
                        Task t = new Task(Task.MOMENT_PULL_REFRESH_FRIEND_CIRCLE, mHashMap);
                        TaskService.newTask(t);
                    }catch (Exception e){
                        e.printStackTrace();
                        myRefreshListView.setRefreshing(false);
                    }
                }else {
                myRefreshListView.setRefreshing(false);}
            }
        });
        myRefreshListView.setOnLoadListener(new RefreshLayout.OnLoadListener() {
                @Override
                public void onLoad() {
                    // Same guard as pull-to-refresh: load-more is ignored until the initial result
                    // has arrived.
                    if (isInital) {
                        try {
                            Toast.makeText(CheeseDetailActivity.this, "加载中...", Toast.LENGTH_SHORT).show();
                            HashMap<String, Object> mHashMap = new HashMap<>();
                            // Sends the first moment's id plus the current count, e.g. ten items
                            // gives num "10". An empty list makes get(0) throw and the catch ends
                            // the loading state.
                            mHashMap.put("m_id1", "" + arrayList.get(0).getM_id());
                            mHashMap.put("num", "" + arrayList.size());
                            Task t = new Task(Task.MOMEN_PULL_LOADMORE_FRIEND_CIRCLE, mHashMap);
                            TaskService.newTask(t);
                        } catch (Exception e) {
                            myRefreshListView.setLoading(false);
                        }
                    }else {
                        myRefreshListView.setLoading(false);
                    }
                }
            });
        // Inflated with no parent; it becomes the ListView header further down.
        RelativeLayout hearderViewLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.moment_list_header,null);
        headIcon = (RoundImageView) hearderViewLayout.findViewById(R.id.fab);
        userName = (TextView)hearderViewLayout.findViewById(R.id.moment_list_header_user_name);
        imageView = (KenBurnsView) hearderViewLayout.findViewById(R.id.comment_list_header_background);
        userName.setText(JMessageClient.getMyInfo().getNickname());
        userName.getPaint().setFakeBoldText(true);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Scales the 50dp avatar to pixels, e.g. density 3.0 decodes a 150x150 bitmap.
        double density  = dm.density;
        imageView.setTransitionListener(new KenBurnsView.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }
            @Override
            public void onTransitionEnd(Transition transition) {
                switch (k_choose){
                    case MOTIANLUN:
                        imageView.setImageResource(R.drawable.drawer_bg23);
                        k_choose = SIYECAO;
                        break;
                    case SIYECAO:
                        imageView.setImageResource(R.drawable.drawer_bg24);
                        k_choose = XIAOQINGXIN;
                        break;
                    case XIAOQINGXIN:
                        imageView.setImageResource(R.drawable.drawer_bg25);
                        k_choose = BIRDIMAGE;
                        break;
                    case BIRDIMAGE:
                        imageView.setImageResource(R.drawable.drawer_bg26);
                        k_choose = LEAF;
                        break;
                    case LEAF:
                        imageView.setImageResource(R.drawable.drawer_bg22);
                        k_choose = MOTIANLUN;
                }
            }
        });
        // With no avatar file the header keeps whatever image its layout sets; otherwise the
        // decoded bitmap is also stored in NativeImageLoader's cache under the user name.
        File file = JMessageClient.getMyInfo().getAvatarFile();
        if ( file != null) {
            Bitmap bitmap = BitmapLoader.getBitmapFromFile(file.getAbsolutePath(), (int)(50*density), (int)(50*density));

            NativeImageLoader.getInstance().updateBitmapFromCache(JMessageClient.getMyInfo().getUserName(), bitmap);
            headIcon.setImageBitmap(bitmap);
        }
        // Tapping the avatar opens PrivateMomentActivity for the signed-in user with request code
        // 10011; a result code of 20 from it is forwarded in onActivityResult.
        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(CheeseDetailActivity.this,PrivateMomentActivity.class);
                intent2.putExtra("user_id",(int)JMessageClient.getMyInfo().getUserID());
                intent2.putExtra("user_name",JMessageClient.getMyInfo().getUserName());
                intent2.putExtra("user_nick_name",JMessageClient.getMyInfo().getNickname());
                CheeseDetailActivity.this.startActivityForResult(intent2,10011);
            }
        });
        listView.addHeaderView(hearderViewLayout);
        // These locals shadow the arrayList and adapter fields; the fields are first assigned in
        // refresh(...).
        ArrayList<MomentInfo>arrayList = new ArrayList<>();
        MomentListAdapter adapter = new MomentListAdapter(this,arrayList);
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
        swingBottomInAnimationAdapter.setListView(listView);
        listView.setAdapter(swingBottomInAnimationAdapter);
        setTitle(null);
        // Cached moments from the last server reply replace the empty animated adapter with a
        // plain MomentListAdapter. If reading the cache throws, the empty list stays.
        try {
            arrayList = SharePreferenceManager.getCacheMoments(this);
            MomentListAdapter adapter1 = new MomentListAdapter(this,arrayList);
            listView.setAdapter(adapter1);
        } catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // An is_topic extra of 1 opens the compose dialog straight away, prefilled with the topic
        // text.
        if (getIntent().getIntExtra("is_topic",0) == 1){
            writeInTopics(getIntent().getStringExtra("topic"));
        }
    }

    /**
     * Same request as the pull-to-refresh listener but without the isInital guard; refresh(...)
     * calls it after a successful publish so the new moment shows up.
     */
    private void onRefresh() {
        try {
            HashMap<String, Object>mHashMap =new HashMap<>();
            mHashMap.put("m_id2",""+arrayList.get(arrayList.size()-1).getM_id());
            Task t = new Task(Task.MOMENT_PULL_REFRESH_FRIEND_CIRCLE, mHashMap);
            TaskService.newTask(t);
        }catch (Exception e){
            e.printStackTrace();
            myRefreshListView.setRefreshing(false);
        }
    }

    /**
     * Replaces the action bar with a custom view holding the title and the publish button, whose
     * click builds the compose dialog.
     */
    private void resoreTheActionBar() {
        ActionBar br = getSupportActionBar();
        if (br == null) {
            Log.d("important info", "呵呵");
        }
        br.setDisplayShowCustomEnabled(true);
        br.setDisplayShowHomeEnabled(false);
        //init the layout
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_writelog, null);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        br.setCustomView(view, alp);
        br.show();
        txPub = (ImageButton) view.findViewById(R.id.writeLog_actionbar_btn);
        TextView title = (TextView) view.findViewById(R.id.writeLog_actionbar_title);
        title.setText("朋友圈");
        txPub.setOnClickListener(new View.OnClickListener() {
            private final int PICT_CODE = 1;
            @Override
            public void onClick(View view) {
                // Every click inflates a new dialog and rebinds the gridViewData, gridViewAdapter
                // and edxt fields, so onActivityResult always updates the dialog opened last.
                AlertDialog.Builder builder = new AlertDialog.Builder(CheeseDetailActivity.this);
                vv = LayoutInflater.from(CheeseDetailActivity.this).inflate(R.layout.dialog_write_with_button, null);
                builder.setView(vv);
                pictureGrid = (WriteLogGridView) vv.findViewById(R.id.writeLog_gridView);
                Button btn = (Button) vv.findViewById(R.id.commit_btn);
                ImageButton cancel = (ImageButton) vv.findViewById(R.id.dialog_write_with_button_cancel);
                edxt = (EditText) vv.findViewById(R.id.dialog_write_editxt);
                //init the imageViews
                gridViewData = new ArrayList<Drawable>();
                // The add tile is always the last element, because notifyTheGridViewData inserts
                // thumbnails at index 0; that is why position == size-1 means the add tile was
                // tapped.
                gridViewData.add(getResources().getDrawable(R.drawable.group_info_add_pic));
                gridViewAdapter = new WriteLog_GridViewAdapter(getApplicationContext(), gridViewData);
                pictureGrid.setAdapter(gridViewAdapter);
                pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == gridViewData.size() - 1) {
                            // At most nine images plus the add tile: with nine thumbnails the
                            // count is 10 and the limit toast shows instead of the picker.
                            if (gridViewAdapter != null && gridViewAdapter.getCount() < 10) {
                                Intent intent = new Intent(CheeseDetailActivity.this, MultiImageSelectorActivity.class);
                                intent.putExtra("show_camera", true);
                                intent.putExtra("max_select_count", 9);
                                intent.putExtra("select_count_mode", 1);
                                if (mSelectPath != null && mSelectPath.size() > 0) {
                                    intent.putExtra("default_list", mSelectPath);
                                }
                                // Request code 2; the selection comes back through
                                // onActivityResult and replaces the grid contents.
                                startActivityForResult(intent, 2);
                            } else {
                                Toast.makeText(getApplicationContext(), "图片数量已达限制", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                final Dialog dialog = builder.create();
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty text blocks posting regardless of images.
                        if (edxt.getText().toString().length() == 0) {
                            Toast.makeText(CheeseDetailActivity.this, "内容请不要为空", Toast.LENGTH_SHORT).show();
                        } else {
                            // A size of 1 means only the add tile is present, so the text goes out
                            // directly as a picture-less publish task.
                            if (gridViewData.size() == 1) {
                                HashMap<String, Object> mHashMap = new HashMap<>();
                                mHashMap.put("m_txt", edxt.getText().toString());
                                TaskService.newTask(new Task(Task.MOMENT_PUBLISH_WITHOUT_PICTURE, mHashMap));
                            } else {
                                // The type string concatenates each file's extension, e.g. two
                                // JPEG files give ".jpg.jpg", and each file name is recorded in
                                // photos for the later publish call.
                                files = getNeedUpLoadFiles();
                                params.clear();
                                StringBuffer sbFileTypes = new StringBuffer();
                                photos = new ArrayList<Photo>();
                                for (File tempFile : files) {
                                    String fileName = tempFile.getName();
                                    sbFileTypes.append(getFileType(fileName));
                                    Photo p = new Photo();
                                    p.setP_name(fileName);
                                    photos.add(p);
                                }
                                params.put("fileTypes", sbFileTypes.toString());
                                params.put("method", "upload");
                                // The upload result is posted to mHandler, which queues the
                                // picture publish using tempEdtTxt and photos.
                                UploadService uploadService = new UploadService(mHandler);
                                uploadService.uploadFileToServer(params, files);
                                txPub.setClickable(false);
                                tempEdtTxt = ""+edxt.getText();
                            }
                            // The button spins and stays unclickable until refresh(...) or
                            // mHandler stops it.
                            startCameraAnimation(true);
                            dialog.dismiss();
                            // Pull-to-refresh stays off until refresh() handles the 5040/5050
                            // reply, or mHandler a failed upload, and enables it again.
                            myRefreshListView.setEnabled(false);
                        }
                    }
                });

                // Only the cancel button or a commit closes the dialog, so staged images aren't
                // dropped by a stray tap.
                dialog.setCanceledOnTouchOutside(false);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.write_dialog);

                dialog.show();

                // The multi-selector opens right after the dialog appears, so every new compose
                // session starts with picking images.
                Intent intent = new Intent(CheeseDetailActivity.this, MultiImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                intent.putExtra("max_select_count", 9);
                intent.putExtra("select_count_mode", 1);
                if (mSelectPath != null && mSelectPath.size() > 0) {
                    intent.putExtra("default_list", mSelectPath);
                }
                startActivityForResult(intent, 2);
                // Dismissal clears the staging map and the previous selection, both after a commit
                // (the files list is already built by then) and after a cancel. The try covers
                // mSelectPath still being null.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        needToUpLoadImageFiles.clear();
                        try {
                            mSelectPath.clear();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }
    private void getTheDataFromServer(int ServiceCode, String order) {
    }

    @Override
    public void refresh(Object... params) {
        // params[0] is the task code in any type whose toString parses as an int; params[1] holds
        // the server's reply.
        switch (Integer.parseInt(params[0].toString()) ) {
            // The initial load sets isInital and then falls through into the pull-refresh case, so
            // both cache and display the reply the same way.
            case Task.MOMENT_INITAL_FRIEND_CIRCLE:
                isInital = true;
            case Task.MOMENT_PULL_REFRESH_FRIEND_CIRCLE:
                try {
                    String result = params[1].toString();
                    // The raw reply is cached before parsing; getCacheMoments reads it back on the
                    // next onCreate, so even a "{}" reply is cached.
                    SharePreferenceManager.setCacheMoment(this, JMessageClient.getMyInfo().getUserName(),result);
                    // "{}" means no moments: the current list and adapter are left as they are,
                    // and the spinner stops either way.
                    if (!result.equals("{}")) {
                        // A full reply replaces the list and installs a new animated adapter; this
                        // adapter field is the one that load-more updates.
                        arrayList = JsonFactory.getDetailMoments(result);//json解析方法
                        adapter = new MomentListAdapter(this, arrayList);
                        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
                        swingBottomInAnimationAdapter.setListView(listView);
                        listView.setAdapter(swingBottomInAnimationAdapter);
                    }
                    myRefreshListView.setRefreshing(false);
                }catch (Exception e){
                    Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
                    myRefreshListView.setRefreshing(false);
                }
                break;
            case Task.MOMEN_PULL_LOADMORE_FRIEND_CIRCLE:
                try {
                    String result= params[1].toString();
                    if (!result.equals("{}")) {
                        // arrayList takes the parsed page and adapter.refresh receives it, so the
                        // next m_id1 and num come from that page.
                        arrayList = JsonFactory.getDetailMoments(result);
                        adapter.refresh(arrayList);

                    }
                    myRefreshListView.setLoading(false);
                }catch (Exception e){
                    Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
                    myRefreshListView.setLoading(false);
                }
                break;
            case Task.MOMENT_PUBLISH_WITHOUT_PICTURE:
            case Task.MOMENT_PUBLISH_WITH_PICTURE:
                // Success is an exact string match on the status JSON; any other text, including
                // the same status formatted differently, counts as a failure.
                if (params[1].toString().equals("{\"status\":\"writemoment success\"}")) {
                    try {
                        // Closes the popup from showPublicSuccess; for text-only posts it was
                        // never created and the exception is ignored.
                        mMorePopupWindow.dismiss();
                    } catch (Exception e) {
                    }
                    // setRefreshing is posted to the view's queue so the spinner shows once the
                    // view is ready; the pull-refresh result from onRefresh() turns it off.
                    myRefreshListView.post(new Runnable() {
                        @Override
                        public void run() {
                            myRefreshListView.setRefreshing(true);
                        }
                    });
                    onRefresh();
                }else {
                    Toast.makeText(this, "发表失败", Toast.LENGTH_SHORT).show();
                }
                // Success or failure, the spinner stops and publishing and pull-to-refresh are
                // turned back on.
                startCameraAnimation(false);
                myRefreshListView.setEnabled(true);
                txPub.setClickable(true);
                try{
                    // The staging directory is removed after each publish result, whether or not
                    // images were sent.
                    File file = new File(GlobalVariate.Updata_ImageFile);
                    delete(file);
                }catch (Exception e){
                }
                break;
            case Task.MOMENT_COMMENT:
                if (params[1].toString().equals("{\"status\":\"writemomentcomment success\"}")) {
                    Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
                }break;
            case Task.MOMENT_LIKE:
            case Task.MOMENT_LIKE_CANCEL:
                try {
                    String result3 = params[1].toString();
                    // Likes and unlikes only report failure; either exact success status stays
                    // silent.
                    if (!result3.equals("{\"status\":\"priase success\"}") && !result3.equals("{\"status\":\"priase delete success\"}")) {
                        Toast.makeText(this, "操作失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }break;
            case Task.COLLECT_MOMENT:
            case Task.CANCEL_COLLECT_MOMENt:
                try {
                    String result4 = params[1].toString();
                    if (!result4.equals("{\"status\":\"collect success\"}") && !result4.equals("{\"status\":\"collect delete success\"}")) {
                        Toast.makeText(this, "操作失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }break;
            // Any unrecognized task code makes the publish button clickable again.
            default:
                txPub.setClickable(true);
        }
    }

    /**
     * true loads the rotate animation with a linear interpolator for a steady spin and locks
     * txPub; false stops it and unlocks the button.
     */
    private void startCameraAnimation(boolean start) {
        if (start){
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.camera_rotate);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            if (operatingAnim != null) {
                txPub.startAnimation(operatingAnim);
                txPub.setClickable(false);
            }}else {
                txPub.clearAnimation();
                txPub.setClickable(true);
        }
    }

    @Override
    public void initView() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled pick or a cancelled child activity is ignored entirely.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case PICT_CODE:
                    cropRawPhoto(parseUriToPath(intent.getData()));
                case 2:
                    // A new selection replaces the previous one entirely: staged entries and
                    // thumbnails are dropped, the grid is reset to the add tile, then each
                    // selected path is compressed and added.
                    if (resultCode == RESULT_OK) {
                        needToUpLoadImageFiles.clear();
                        gridViewData.clear();
                        gridViewData.add(getResources().getDrawable(R.drawable.add_picture));
                        gridViewAdapter.notifyDataSetChanged();
                        mSelectPath = intent.getStringArrayListExtra("select_result");
                        cropRawPhoto(mSelectPath);
                    }
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, intent);

            // A child returning code 20 has its FriendTargetID passed on to this activity's caller
            // under the same code, and this activity finishes.
            if (resultCode == 20) {
                Intent intent2 = new Intent();
                intent2.putExtra("FriendTargetID", intent.getStringExtra("FriendTargetID"));
                setResult(20, intent2);
                this.finish();
            }
        }
    }

    /**
     * Builds a unique upload name from user name, current millis and extension, e.g. user "u",
     * time 123 and "a.jpg" give "u123.jpg". If that throws (no user info, or a name without a dot)
     * the original file name is kept.
     */
    private void cropRawPhoto(String imagePath) {
        String imagename = imagePath.substring(imagePath.lastIndexOf("/") + 1);
        try {
            imagename = JMessageClient.getMyInfo().getUserName() + System.currentTimeMillis() + getFileType(imagename);
        } catch (Exception e) {
        }
        // A full-size compressed copy is staged on disk for upload, while a smaller bitmap becomes
        // the grid thumbnail, linked to the staged path.
        saveTheBitmap(GlobalVariate.Updata_ImageFile, CompressPicture.fitSizeImg2(imagePath), imagename);
        setTheCroPImage(CompressPicture.getSmallBitmap(imagePath), imagename);
    }

    private void cropRawPhoto(ArrayList<String> imagePaths) {
        // Same as the single-path version, once per selected path, so the thumbnails end up in
        // reverse order of selection.
        for (String imagePath : imagePaths) {
            String imagename = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            try {
                imagename = JMessageClient.getMyInfo().getUserName() + System.currentTimeMillis() + getFileType(imagename);
            } catch (Exception e) {
            }
            saveTheBitmap(GlobalVariate.Updata_ImageFile, CompressPicture.fitSizeImg2(imagePath), imagename);
            setTheCroPImage(CompressPicture.getSmallBitmap(imagePath), imagename);
        }
    }

    private String parseUriToPath(Uri uri) {
        String path = null;
        if (uri == null) {
            return path;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    private void setTheCroPImage(Bitmap bitmap, String imageName) {
        // A null thumbnail adds nothing to the grid or the staging map, even though saveTheBitmap
        // may already have written the file.
        if (bitmap != null) {
            notifyTheGridViewData(bitmap, GlobalVariate.Updata_ImageFile + imageName);
        }
    }

    private void saveTheBitmap(String path, Bitmap photo, String ImageName) {
        // Creates the staging directory if needed and replaces any file of the same name. A failed
        // write is ignored, which can leave an empty or missing file; getNeedUpLoadFiles skips
        // those.
        File file1 = new File(path);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        File file = new File(path, ImageName);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 100, so the size of the upload depends on the resizing done by
            // CompressPicture.fitSizeImg2.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
        }
    }

    private void notifyTheGridViewData(Bitmap photo, String filePath) {
        // Inserting at index 0 keeps the add tile last; the map is keyed by this Drawable
        // instance, so each thumbnail maps to exactly one staged path.
        Drawable dra = new BitmapDrawable(photo);
        gridViewData.add(0, dra);
        gridViewAdapter.notifyDataSetChanged();
        needToUpLoadImageFiles.put(dra, filePath);
    }

    /**
     * Returns null when nothing is staged; otherwise only files with a length above zero, which
     * also drops paths that don't exist. The order follows HashMap iteration, not the grid order.
     */
    private ArrayList<File> getNeedUpLoadFiles() {
        ArrayList<File> files = new ArrayList<>();
        if (needToUpLoadImageFiles.size() == 0) {
            files = null;
        } else {
            for (Map.Entry<Drawable, String> entry : needToUpLoadImageFiles.entrySet()) {
                String path = entry.getValue();
                File item = new File(path);
                if (item != null && item.length() > 0) {
                    files.add(new File(path));
                }
            }
        } return files;
    }
    /**
     * Returns the extension including the dot, e.g. "photo.png" gives ".png"; a name without a dot
     * makes substring(-1, ...) throw.
     */
    private String getFileType(String fileName) {
        return fileName.substring(fileName.lastIndexOf("."), fileName.length());
    }
    @Override
    public void onResponse(BaseResponse baseResp) {
        if (baseResp != null) {
            switch (baseResp.errCode) {
                case 0:
                    Toast.makeText(this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG)
                            .show();
                    break;
                case 1:
                    Toast.makeText(this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG)
                            .show();
                    break;
                case 2:
                    Toast.makeText(this,
                            getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            default:
                break;
        }
    }
    /**
     * Builds a new popup on every call and places it to the left of txPub. The empty
     * BitmapDrawable background is needed for the outside-touch setting to dismiss it.
     */
    private void showPublicSuccess() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.layout_public_success,null,false);
        mMorePopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mMorePopupWindow.setOutsideTouchable(true);
        mMorePopupWindow.setTouchable(true);
        // Measured with UNSPECIFIED before showing, because the popup's size is needed to compute
        // the offsets.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        mShowMorePopupWindowWidth = content.getMeasuredWidth();
        mShowMorePopupWindowHeight = content.getMeasuredHeight();
        View rootview = mMorePopupWindow.getContentView();
        // A newly built window is not yet showing, so this call takes the else branch and shows
        // it.
        if (mMorePopupWindow.isShowing()) {
            mMorePopupWindow.dismiss();
        } else {
            // showAsDropDown anchors at the button's bottom-left. Shifting left by the popup width
            // and up by half of (popup + button) height centres it vertically: popup 100, button
            // 60 gives yPos -80, so the popup's centre lands on the button's centre.
            int xPos = -mShowMorePopupWindowWidth;
            int heightMoreBtnView = txPub.getHeight();
            int yPos = -(mShowMorePopupWindowHeight+ heightMoreBtnView)/2;
            mMorePopupWindow.showAsDropDown(txPub, xPos, yPos);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mMorePopupWindow.dismiss();
            }
        };
    }
    /**
     * Created on the main thread, so upload results are handled on the UI thread where the views
     * can be touched.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case UploadService.UPLOAD_SUCCESS:
                    // photos was filled at commit time; its JSON becomes m_pics_str so the publish
                    // call references the uploaded file names.
                    String photoStr = new Gson().toJson(photos);
                    showPublicSuccess();
                    HashMap<String, Object>mHashMap = new HashMap<>();
                    mHashMap.put("m_txt",tempEdtTxt);
                    mHashMap.put("m_pics_str",photoStr);
                    TaskService.newTask(new Task(Task.MOMENT_PUBLISH_WITH_PICTURE ,mHashMap));
                    // The spinner stops here, but pull-to-refresh stays off and the staging copies
                    // stay on disk until refresh(...) handles the picture-publish result.
                    startCameraAnimation(false);
                    break;
                default:
                    // No 5050 follows a failed upload, so pull-to-refresh comes back and the staged
                    // copies go here.
                    Toast.makeText(CheeseDetailActivity.this, "上传失败", Toast.LENGTH_LONG).show();
                    startCameraAnimation(false);
                    myRefreshListView.setEnabled(true);
                    delete(new File(GlobalVariate.Updata_ImageFile));
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button just finishes this activity.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Deletes recursively: a file is removed directly, and a directory's children are deleted
     * depth-first before the directory itself. A path that is neither a file nor a directory is
     * left alone.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }
    /**
     * Builds the same compose dialog as the action-bar button, prefilled with the topic text, but
     * it does not open the image selector on its own; the add tile opens it.
     */
    private void writeInTopics(String topics) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        vv = LayoutInflater.from(this).inflate(R.layout.dialog_write_with_button, null);
        builder.setView(vv);
        pictureGrid = (WriteLogGridView) vv.findViewById(R.id.writeLog_gridView);
        Button btn = (Button) vv.findViewById(R.id.commit_btn);
        ImageButton cancel = (ImageButton) vv.findViewById(R.id.dialog_write_with_button_cancel);
        edxt = (EditText) vv.findViewById(R.id.dialog_write_editxt);
        edxt.setText(topics);
        //init the imageViews
        gridViewData = new ArrayList<Drawable>();
        gridViewData.add(getResources().getDrawable(R.drawable.group_info_add_pic));
        gridViewAdapter = new WriteLog_GridViewAdapter(getApplicationContext(), gridViewData);
        pictureGrid.setAdapter(gridViewAdapter);
        pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The add tile is the last grid item, since thumbnails are inserted at index 0.
                if (position == gridViewData.size() - 1) {
                    if (gridViewAdapter != null && gridViewAdapter.getCount() < 10) {
                        Intent intent = new Intent(CheeseDetailActivity.this, MultiImageSelectorActivity.class);
                        intent.putExtra("show_camera", true);
                        intent.putExtra("max_select_count", 9);
                        intent.putExtra("select_count_mode", 1);
                        if (mSelectPath != null && mSelectPath.size() > 0) {
                            intent.putExtra("default_list", mSelectPath);
                        }
                        startActivityForResult(intent, 2);
                    } else {
                        Toast.makeText(getApplicationContext(), "图片数量已达限制", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        final Dialog dialog = builder.create();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edxt.getText().toString().length() == 0) {
                    Toast.makeText(CheeseDetailActivity.this, "内容请不要为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Only the add tile present means no images, so a text-only publish is queued
                    // directly.
                    if (gridViewData.size() == 1) {
                        HashMap<String, Object> mHashMap = new HashMap<>();
                        mHashMap.put("m_txt", edxt.getText().toString());
                        TaskService.newTask(new Task(Task.MOMENT_PUBLISH_WITHOUT_PICTURE, mHashMap));
                    } else {
                        // The file list is built before this dialog's dismissal clears the staging
                        // map.
                        files = getNeedUpLoadFiles();
                        params.clear();
                        StringBuffer sbFileTypes = new StringBuffer();
                        photos = new ArrayList<Photo>();
                        for (File tempFile : files) {
                            String fileName = tempFile.getName();
                            sbFileTypes.append(getFileType(fileName));
                            Photo p = new Photo();
                            p.setP_name(fileName);
                            photos.add(p);
                        }
                        params.put("fileTypes", sbFileTypes.toString());
                        params.put("method", "upload");
                        UploadService uploadService = new UploadService(mHandler);
                        uploadService.uploadFileToServer(params, files);
                        txPub.setClickable(false);
                        tempEdtTxt = ""+edxt.getText();
                    }
                    startCameraAnimation(true);
                    dialog.dismiss();
                    myRefreshListView.setEnabled(false);
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.write_dialog);
        dialog.show();
        // The dismiss listener is set after show(), but it still runs on the later dismiss and
        // clears the staged images and the selection.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                needToUpLoadImageFiles.clear();
                try {
                    mSelectPath.clear();
                } catch (Exception e) {
                }
            }
        });

    }
}
