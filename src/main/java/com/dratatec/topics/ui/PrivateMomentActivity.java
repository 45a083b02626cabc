/*
 * Shows one user's moments as an expandable list grouped by day, with the user's avatar and
 * nickname at the top. onCreate reads user_id, user_name and user_nick_name from the launching
 * intent, queues a fetch through TaskService and shows a loading dialog. The answer comes back
 * through refresh, which parses the JSON into MomentInfo objects, groups them by date with
 * getPrivateMomentsGroupStatusEntity and builds or refreshes the list adapter. Pull-up loading
 * sends a request only after the first fetch has produced data, and result code 20 from
 * FriendInfoActivity is passed back to this activity's caller.
 */
package com.dratatec.topics.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.dratatec.topics.R;
import com.dratatec.topics.adapters.StatusExpandAdapter;
import com.dratatec.topics.entity.ChildStatusEntity;
import com.dratatec.topics.entity.GroupStatusEntity;
import com.dratatec.topics.entity.bean.MomentInfo;
import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.task.Task;
import com.dratatec.topics.tools.DialogCreator;
import com.dratatec.topics.tools.HandleResponseCode;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.json.JsonFactory;
import com.dratatec.topics.ui.iactivity.LemontreeIActivity;
import com.dratatec.topics.view.RefreshLayout;
import com.dratatec.topics.view.RoundImageView;
import com.dratatec.topics.view.ShapeLoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivateMomentActivity extends Base4Activity implements LemontreeIActivity {
    private RoundImageView headIcon;
    private ExpandableListView expandlistView;
    private StatusExpandAdapter statusAdapter;
    private Context context;
    /**
     * Screen density, used to turn the 50-unit avatar size into pixels, e.g. density 2.0 gives
     * 100.
     */
    private double mDensity;

    private View timeLine;
    private List<GroupStatusEntity> groupStatusEntityList;
    /**
     * Latest non-empty batch of parsed moments; the load-more request is built from its first
     * element's id and its size.
     */
    private ArrayList<MomentInfo>mDatas;
    public RefreshLayout myRefreshListView;
    /**
     * Becomes true only when the first fetch returns a non-empty list, so load-more can rely on
     * mDatas having an element.
     */
    private boolean isInital = false;
    /**
     * Falls back to -1 when the intent carries no user_id extra.
     */
    private int user_id;
    private String user_name;
    private String user_nick_name;
    /**
     * Dismissed in refresh whenever any task result arrives.
     */
    private ShapeLoadingDialog mLoadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //TODO 初始化Fresco
        setContentView(R.layout.activity_privatemoment);
        Fresco.initialize(this);
        //TODO 将当前的Activity装入集合中
        TaskService.addActivity(this);
        //TODO 获取携带的信息
        Intent intent = getIntent();
        // All three extras are read once here and reused by the click handler, the action bar
        // title and every request.
        user_id = intent.getIntExtra("user_id",-1);
        user_name = intent.getStringExtra("user_name");
        user_nick_name = intent.getStringExtra("user_nick_name");
        HashMap<String,Object>mHashMap = new HashMap<String, Object>();
        mHashMap.put("user_id",user_id);
        // The result arrives later in refresh with Task.MOMENT_INITAL_FRIEND_CIRCLE_BY_ID as its
        // first parameter.
        TaskService.newTask(new Task(Task.MOMENT_INITAL_FRIEND_CIRCLE_BY_ID,mHashMap));
        new DialogCreator();
        mLoadingDialog = DialogCreator.createLoadingDialog(PrivateMomentActivity.this,getString(R.string.loading_hint));
        mLoadingDialog.show();
        context = this;
        expandlistView =(ExpandableListView)findViewById(R.id.expandlist);
        myRefreshListView = (RefreshLayout)findViewById(R.id.myrefreshlayout);
        headIcon = (RoundImageView) findViewById(R.id.activity_privatemoment_img);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        // The avatar is keyed by user_name in the memory cache; on a miss, setAvatarCache loads it
        // and the callback reads the cache again only for status 0, otherwise the default image
        // stays.
        Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(user_name);
        if (bitmap != null) {
            headIcon.setImageBitmap(bitmap);
        } else {
            NativeImageLoader.getInstance().setAvatarCache(user_name, (int) (50 * mDensity), new NativeImageLoader.CacheAvatarCallBack() {
                @Override
                public void onCacheAvatarCallBack(int status) {
                    if (status == 0) {
                        Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(user_name);
                        if (bitmap != null) {
                            headIcon.setImageBitmap(bitmap);
                        }
                    }
                }
            });
        }
        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PrivateMomentActivity","点击头像");
                // Captured once at click time and passed on as isInConversation when the user info
                // has to be fetched first.
                final boolean isInCommunicate = CheeseListFragment.isExistConv(user_name);
                final Intent intent = new Intent();
                //是否可以直接开始聊天
                if(CheeseListFragment.isExistConv(user_name)){
                    intent.putExtra("targetID", user_name);
                    intent.putExtra("osFriends", true);
                    intent.setClass(PrivateMomentActivity.this, FriendInfoActivity.class);
                    intent.putExtra("NEED_FINISH",1);
                    // onActivityResult checks only the result code, not this request code.
                    startActivityForResult(intent, 10011);//NEED_FINISH REQUESTCODE(10011)
                }else {
                    JMessageClient.getUserInfo(user_name, new GetUserInfoCallback() {
                        @Override
                        public void gotResult(int status, String desc, UserInfo userInfo) {
                            if (status == 0) {//创建会话
                                Conversation.createSingleConversation(user_name);
                                intent.putExtra("targetID", user_name);
                                intent.setClass(PrivateMomentActivity.this, FriendInfoActivity.class);
                                intent.putExtra("osFriends", true);
                                intent.putExtra("isInConversation", isInCommunicate);
                                intent.putExtra("NEED_FINISH",1);
                                startActivityForResult(intent, 10011);
                            } else {
                                // A failed lookup is reported through HandleResponseCode and no
                                // screen is opened.
                                HandleResponseCode.onHandle(PrivateMomentActivity.this,status,true);
                            }
                        }
                    });
                }
            }
        });
        timeLine = findViewById(R.id.group_tiao);
        // The timeline bar stays hidden until refresh has data to show.
        timeLine.setVisibility(View.INVISIBLE);
        setRefreshListViewListener();

        /**
         * 获取actionbar对象
         */
        resoreTheActionBar();
    }
    /**
     * Swipe-to-refresh only stops the spinner and reloads nothing; pull-up loading asks the server
     * for more moments.
     */
    private void setRefreshListViewListener(){
        //刷新事件监听
        myRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myRefreshListView.setRefreshing(false);
            }
        });
        //加载事件监听
        myRefreshListView.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                //加载更多
                if(isInital){
                    Toast.makeText(PrivateMomentActivity.this, "加载中...", Toast.LENGTH_SHORT).show();
                    HashMap<String,Object>mHashMap = new HashMap<String,Object>();
                    // Values are sent as strings: the first shown moment's id and the count
                    // already held, e.g. 12 moments gives num "12".
                    mHashMap.put("user_id",""+user_id);
                    mHashMap.put("m_id1",""+mDatas.get(0).getM_id());
                    mHashMap.put("num",""+mDatas.size());
                    Task t = new Task(Task.MOMENT_PULL_LOADMORE_FRIEND_CIRCLE_BY_ID,mHashMap);
                    TaskService.newTask(t);
                }else{
                    // Before any data is shown there is nothing to page from, so the footer
                    // spinner is stopped at once.
                    myRefreshListView.setLoading(false);

                }
            }
        });
    }
    /**
     * 恢复ActionBar界面
     */
    private void resoreTheActionBar(){
        // Replaces the default bar with a custom layout whose title is the user's nickname.
        ActionBar br = getSupportActionBar();
        if(br==null){Log.d("important info","呵呵");}
        br.setDisplayShowCustomEnabled(true);
        br.setDisplayShowHomeEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_normal, null);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        br.setCustomView(view, alp);
        br.show();
        TextView title = (TextView) view.findViewById(R.id.writeLog_actionbar_title);
        title.setText(user_nick_name);

    }

    //加载展开监听
    private void initExpandListView(List<GroupStatusEntity> list){
        // Builds the adapter from the day groups and shows it from the top with every group open.
        statusAdapter = new StatusExpandAdapter(context,list);
        expandlistView.setAdapter(statusAdapter);

        //去除默认的GroupIndicator
        expandlistView.setGroupIndicator(null);
        //设置起始位置
        expandlistView.setSelection(0);
        //默认全部展开
        for (int i = 0, count = expandlistView.getCount(); i < count; i++) {
            expandlistView.expandGroup(i);
        }
        //拦截分组点击，使分组保持展开
        expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    /**
     * Needs statusAdapter from initExpandListView; it is only reached after the first fetch
     * succeeded.
     */
    private void loadMoreExpandListView(List<GroupStatusEntity> list){
        statusAdapter.refresh(list);
        // The groups already shown stay expanded, so the view's row count would run past the
        // groups: count the groups themselves.
        for (int i = 0, count = statusAdapter.getGroupCount(); i < count; i++) {
            expandlistView.expandGroup(i);
        }
        // The listener is set again with the same always-consume behaviour, so groups keep staying
        // open.
        expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    //模拟数据
    private List<GroupStatusEntity> getListData(){
        String[] strArray = {"10月22日","10月23日","10月25日","10月26日","10月27日","10月28日","10月29日"};
        String[][] childTimeArray ={
                {"俯卧撑十次","仰卧起坐二十次","大喊我爱小明二十次","每日赞小明一次"},
                {"亲，快快滴点赞哦~"},
                {"没有赞的，赶紧去赞哦~"},
                {"没有赞的，赶紧去赞哦~"},
                {"没有赞的，赶紧去赞哦~"},
                {"没有赞的，赶紧去赞哦~"},
                {"没有赞的，赶紧去赞哦~"}};

        List<GroupStatusEntity> groupList = new ArrayList<GroupStatusEntity>();
        for(int i=0;i<strArray.length;i++){
            GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
            groupStatusEntity.setGroupName(strArray[i]);

            List<ChildStatusEntity> childList = new ArrayList<ChildStatusEntity>();
            for(int j =0;j<childTimeArray[i].length;j++){
                ChildStatusEntity childStatusEntity = new ChildStatusEntity();
                childStatusEntity.setCompleteTime(childTimeArray[i][j]);
                childStatusEntity.setIsfinished(true);
                childList.add(childStatusEntity);
            }
            groupStatusEntity.setChildList(childList);
            groupList.add(groupStatusEntity);
        }
        return groupList;
    }

    @Override
    public void refresh(Object... param) {
        // The loading dialog is closed for every task id, even unknown ones.
        mLoadingDialog.dismiss();
        // param[0] carries the task id, whose text must parse as an int; param[1] carries the
        // server's JSON text.
        switch (Integer.parseInt(param[0].toString())){
            case Task.MOMENT_INITAL_FRIEND_CIRCLE_BY_ID:
                try {
                    mDatas = JsonFactory.getDetailMoments(param[1].toString());
                    // An empty list keeps isInital false, so load-more stays disabled and the user
                    // is told there are no posts yet.
                    if(mDatas.size() != 0){
                        groupStatusEntityList = getPrivateMomentsGroupStatusEntity(mDatas);
                        initExpandListView(groupStatusEntityList);
                        isInital = true;
                        timeLine.setVisibility(View.VISIBLE);
                    }else{
                        Toast.makeText(this,user_nick_name+"暂时还没有写过什么",Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;
            case Task.MOMENT_PULL_LOADMORE_FRIEND_CIRCLE_BY_ID:
                try {
                    // A non-empty answer becomes mDatas, which the next load-more request is built
                    // from (its first id and size); an empty one keeps the moments shown.
                    ArrayList<MomentInfo> more = JsonFactory.getDetailMoments(param[1].toString());
                    if(more.size() != 0){
                        mDatas = more;
                        groupStatusEntityList = getPrivateMomentsGroupStatusEntity(mDatas);
                        loadMoreExpandListView(groupStatusEntityList);
                        timeLine.setVisibility(View.VISIBLE);
                    }else{
                        Toast.makeText(this,user_nick_name+"暂时还没有写过什么",Toast.LENGTH_LONG).show();
                    }
                    // The footer spinner is stopped whether or not new moments came back; the
                    // catch below does the same on failure.
                    myRefreshListView.setLoading(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    myRefreshListView.setLoading(false);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Groups moments into days by the text before the first space of m_create_time, and stores
     * each moment as its Gson JSON in a child's completeTime. Same-day moments must be adjacent: a
     * day met again later opens a second group, and both passes follow this same rule so their
     * counts match. The list must be non-empty, as the final store uses the last group's index;
     * callers check the size first.
     */
    private List<GroupStatusEntity> getPrivateMomentsGroupStatusEntity(ArrayList<MomentInfo>momentInfos){
        //初始化参数
        ArrayList<String>strArrays  = new ArrayList<String>();
        int maxLen = 0;
        int maxLenFlag = 0;
        // First pass: collects the distinct day keys in order, comparing only with the last key
        // added.
        for(int i = 0;i<momentInfos.size();i++){
            String[] date = momentInfos.get(i).getM_create_time().split(" ");
            if(strArrays.size()!=0){
                if(!(strArrays.get(strArrays.size()-1)).equals(date[0])){
                    strArrays.add(date[0]);
                }
            }else{
                strArrays.add(date[0]);
            }

        }
        String[]strArray = strArrays.toArray(new String[strArrays.size()]);
        String[][] childTimeArray =new String[strArrays.size()][];
        Gson gson = new Gson();
        // Second pass: arrs gathers the current day's JSON strings, and maxLen counts the current
        // day's run while maxLenFlag keeps the longest run seen.
        ArrayList<String>arrs = new ArrayList<String>();
        strArrays = new ArrayList<String>();
        for(int i=0;i<momentInfos.size();i++){
            String[] date = momentInfos.get(i).getM_create_time().split(" ");
            if(strArrays.size()!=0){
                // A new day key flushes the previous day's strings into its slot and starts a
                // fresh run with this moment.
                if(!(strArrays.get(strArrays.size()-1)).equals(date[0])){
                    childTimeArray[strArrays.size()-1] = arrs.toArray(new String[arrs.size()]);
                    strArrays.add(date[0]);
                    if(maxLen>=maxLenFlag){
                        maxLenFlag = maxLen;
                    }
                    maxLen  = 0;
                    maxLen++;
                    arrs = new ArrayList<String>();
                    arrs.add(gson.toJson(momentInfos.get(i)));
                }else{
                    maxLen++;
                    arrs.add(gson.toJson(momentInfos.get(i)));
                }
            }else{
                strArrays.add(date[0]);
                maxLen++;
                arrs.add(gson.toJson(momentInfos.get(i)));
            }
        }
        // Flushes the last day, since flushing otherwise only happens on a day change. E.g. times
        // "d1 10:00", "d1 09:00", "d2 08:00" give groups d1 and d2 holding 2 and 1 children.
        childTimeArray[strArrays.size()-1] = arrs.toArray(new String[arrs.size()]);

        List<GroupStatusEntity> groupList = new ArrayList<GroupStatusEntity>();
        // Each day becomes a group whose children are its moments, all marked finished, in input
        // order.
        for(int i=0;i<strArray.length;i++){
            GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
            groupStatusEntity.setGroupName(strArray[i]);

            List<ChildStatusEntity> childList = new ArrayList<ChildStatusEntity>();
            for(int j =0;j<childTimeArray[i].length;j++){
                Log.d("错误点",i+"");
                ChildStatusEntity childStatusEntity = new ChildStatusEntity();
                childStatusEntity.setCompleteTime(childTimeArray[i][j]);
                childStatusEntity.setIsfinished(true);
                childList.add(childStatusEntity);
            }
            groupStatusEntity.setChildList(childList);
            groupList.add(groupStatusEntity);
        }
        return groupList;
    }
    @Override
    public void initView() {}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning result code 20 closes this screen too, passing FriendTargetID back
        // with the same code; other result codes are ignored.
        if(resultCode == 20){
            Intent intent = new Intent();
            intent.putExtra("FriendTargetID", data.getStringExtra("FriendTargetID"));
            setResult(20, intent);
            finish();
        }
    }
}
