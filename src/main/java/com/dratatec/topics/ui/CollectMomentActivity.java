/*
 * Shows the collected moments of the user whose id arrives in the intent. onCreate queues an
 * INITAL_COLLECT_MOMENT task with that id and shows a loading dialog. refresh reads the task id
 * from param[0] and the JSON answer from param[1]. The first non-empty answer builds the adapter
 * and sets isInital, which unlocks the RefreshLayout's load-more. Each load-more request sends the
 * first item's collect id and the current item count, and a non-empty answer replaces the whole
 * list.
 */
package com.dratatec.topics.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dratatec.topics.R;
import com.dratatec.topics.adapters.CollectMomentListAdapter;
import com.dratatec.topics.entity.bean.CollectInfo;
import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.task.Task;
import com.dratatec.topics.tools.DialogCreator;
import com.dratatec.topics.tools.json.JsonFactory;
import com.dratatec.topics.ui.iactivity.LemontreeIActivity;
import com.dratatec.topics.view.RefreshLayout;
import com.dratatec.topics.view.ShapeLoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectMomentActivity extends Base4Activity implements LemontreeIActivity{
	
	
    //声明mRefreshListView  
    public RefreshLayout myRefreshListView;  
    /**
     * Null until the initial answer parses; afterwards it is swapped for each non-empty load-more
     * answer, never appended to.
     */
    private ArrayList<CollectInfo> mDatas;  
     
    private CollectMomentListAdapter adapter;  
    /**
     * True only after an initial answer with at least one item, so onLoad never reads mDatas or
     * adapter before both exist.
     */
    private boolean isInital = false;
    private Context context;
    private ListView listView;
    private double mDensity;
    /**
     * Defaults to -1 when the intent has no "user_id" extra; sent as an Integer in the initial
     * task but as a String on load-more.
     */
    private int user_id;
    private String user_name;
    private String user_nick_name;
    
    private ShapeLoadingDialog mLoadingDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_moment);
		Fresco.initialize( this );
		TaskService.addActivity(this);
		Intent intent = getIntent();
		user_id = intent.getIntExtra("user_id", -1);
		user_name = intent.getStringExtra("user_name");
		user_nick_name = intent.getStringExtra("user_nick_name");
		HashMap<String,Object> mHashMap  = new HashMap<String,Object>();
		mHashMap.put("user_id", user_id);
		TaskService.newTask(new Task(Task.INITAL_COLLECT_MOMENT, mHashMap));
		new DialogCreator();
		// Dismissed only in the INITAL_COLLECT_MOMENT branch of refresh, so no other answer closes
		// it.
		mLoadingDialog = DialogCreator.createLoadingDialog(this, getString(R.string.loading_hint));
		mLoadingDialog.show();
        context = this;
        listView = (ListView)findViewById(R.id.collect_listview);
       

		myRefreshListView = (RefreshLayout)findViewById(R.id.myrefreshlayout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		// Must run after myRefreshListView is looked up, since it attaches listeners to that view.
		setRefreshListViewListener();//设置下拉刷新监听器
        resoreTheActionBar();
    }
    
    /**
     * 设置refreshListView下拉刷新监听器
     */
    private void setRefreshListViewListener(){
    	myRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    
			@Override
			public void onRefresh() {
				// Pull-down makes no request; it only clears the spinner.
				myRefreshListView.setRefreshing(false);
			}
		});
    	myRefreshListView.setOnLoadListener(new RefreshLayout.OnLoadListener() {
			
			@Override
			public void onLoad() {
				if(isInital){
					Toast.makeText(CollectMomentActivity.this, "加载中...", Toast.LENGTH_SHORT).show();
					HashMap<String,Object> mHashMap = new HashMap<String,Object>();
					mHashMap.put("user_id", ""+user_id);
					// The anchor is the first item held and num is the count held, e.g. with 10
					// items shown num is "10".
					mHashMap.put("collect_id", mDatas.get(0).getCollect_id());
					mHashMap.put("num", ""+mDatas.size());
					Task t=new Task(Task.LOAD_MORE_COLLECT_MOMENT, mHashMap);		
					TaskService.newTask(t);
				}
				else
					myRefreshListView.setLoading(false);
			}
		});
    }
    /**
     * Replaces the action bar content with the actionbar_normal layout at full width, hides the
     * home icon and sets the title text.
     */
    private void resoreTheActionBar(){
		final ActionBar br = getSupportActionBar();
		if(br==null){
			Log.d("important info","呵呵");
		}
		br.setDisplayShowCustomEnabled(true);
		br.setDisplayShowHomeEnabled(false);
		View view = LayoutInflater.from(this).inflate(R.layout.actionbar_normal, null);
		ActionBar.LayoutParams alp = new ActionBar.LayoutParams(
		    ActionBar.LayoutParams.MATCH_PARENT,
		    ActionBar.LayoutParams.WRAP_CONTENT);

		br.setCustomView(view, alp);

		br.show();
		TextView mTextView = (TextView) view.findViewById(R.id.writeLog_actionbar_title);
		mTextView.setText("收藏");      
    }
    
    @Override
    public void refresh(Object... param) {
		// param[0] must print as an int task id, otherwise parseInt throws out of refresh.
		int taskID=Integer.parseInt(param[0].toString());
		switch (taskID) {
		case Task.INITAL_COLLECT_MOMENT:
			// Dismissed before parsing, so the dialog also closes when parsing fails.
			mLoadingDialog.dismiss();
			try {
				// Any exception falls to the toast below, leaving adapter null and isInital false,
				// so load-more stays off.
				mDatas = JsonFactory.getDetailCollectMoment(param[1].toString());
				if(mDatas.size()!=0){

					adapter = new CollectMomentListAdapter(this, mDatas);
					
			        listView.setAdapter(adapter);
			        
			        isInital = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
			}

			break;
		case Task.LOAD_MORE_COLLECT_MOMENT:
			try{
				// An empty answer keeps mDatas, which the next request's anchor and count come from.
				ArrayList<CollectInfo> more = JsonFactory.getDetailCollectMoment(param[1].toString());
				Toast.makeText(CollectMomentActivity.this, ""+ more.isEmpty(), Toast.LENGTH_LONG).show();
				if(more.size()!=0){
					// Replaces the shown list with the new page and hands it to the adapter.
					mDatas = more;
					adapter.refresh(mDatas);
				}
	        	// The loading state is cleared on both the normal and the exception path.
	        	myRefreshListView.setLoading(false);
			}catch (Exception e) {
				e.printStackTrace();
				myRefreshListView.setLoading(false);
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void initView() {

	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Result code 20 from a child screen is passed up with the same FriendTargetID and this
    	// screen closes; data must be non-null here.
    	if(resultCode==20){
    		
			Intent intent = new Intent();
			intent.putExtra("FriendTargetID", data.getStringExtra("FriendTargetID"));
			setResult(20, intent);
			finish();
		}
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}

    
}
