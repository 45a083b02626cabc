package com.dratatec.topics.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.task.Task;
import com.dratatec.topics.tools.connect.HttpDownload;
import com.dratatec.topics.ui.iactivity.LemontreeIActivity;
import com.dratatec.topics.ui.ifragment.LemontreeIFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TaskService extends Service implements Runnable{

	public static boolean isRun = false;
	// the screens queue tasks on the UI thread while the polling thread takes them
	private static Queue<Task> tasks = new ConcurrentLinkedQueue<Task>();
	private static volatile Thread worker;
	private static ArrayList<LemontreeIFragment> fragments = new ArrayList<LemontreeIFragment>();
	private static ArrayList<LemontreeIActivity> activities = new ArrayList<LemontreeIActivity>();
	
	public static void addFragment(LemontreeIFragment fragment) {
		fragments.add(fragment);
	}	
	
	public static void addActivity(LemontreeIActivity activity) {
		activities.add(activity);
	}
	
	public static void removeActivity(LemontreeIActivity activity) {
		activities.remove(activity);
	}
	
	// returns the most recently registered fragment whose class name contains the given name
	private LemontreeIFragment getFragmentByName(String fragmentName) {
		ArrayList<LemontreeIFragment> GoodFragments = new ArrayList<LemontreeIFragment>();
		if(!fragments.isEmpty()) {
			for(LemontreeIFragment f : fragments) {
				if(f!=null&&f.getClass().getName().indexOf(fragmentName)>0) {
					GoodFragments.add(f);
				}
			}
		}
		if(GoodFragments.size()==0) {
			return null;
		}
		else {
			return GoodFragments.get(GoodFragments.size()-1);
		}
	}
	
	// returns the most recently registered activity whose class name contains the given name
	public LemontreeIActivity getActivityByName(String activityName) {
		ArrayList<LemontreeIActivity> GoodActivities = new ArrayList<LemontreeIActivity>();
		if(!activities.isEmpty()) {
			for(LemontreeIActivity a : activities) {
				if(a!=null&&a.getClass().getName().indexOf(activityName)>0) {
					GoodActivities.add(a);
				}
			}
		}
		if(GoodActivities.size()==0) {
			return null;
		}
		else {
			return GoodActivities.get(GoodActivities.size()-1);
		}
	}
			
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:{
				LemontreeIFragment mFragment = getFragmentByName("LeftFragment");
				if(mFragment!=null) mFragment.refresh(msg.obj);
				break;
			}
			case 2000:{
				LemontreeIActivity mActivity = getActivityByName("MainActivity");
				if(mActivity!=null) mActivity.refresh(msg.obj);
				break;
			}
			case 3000:{
				LemontreeIFragment mFragment = getFragmentByName("FragmentFollow");
				if(mFragment!=null) mFragment.refresh(3000,msg.obj);
				break;
			}
			case 10001:{
				LemontreeIFragment mFragment = getFragmentByName("FragmentFollow");
				if(mFragment!=null) mFragment.refresh(msg.what,msg.obj);
				break;
			}
			case 5011:{
				LemontreeIActivity mActivity = getActivityByName("PrivateMomentActivity");
				if(mActivity!=null) mActivity.refresh(5011,msg.obj);
				break;
			}
			case 5031:{
				LemontreeIActivity mActivity = getActivityByName("PrivateMomentActivity");
				if(mActivity!=null) mActivity.refresh(5031,msg.obj);
				break;
			}	
			case 6000:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(6000,msg.obj);
				break;
			}	
			case 6001:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(6001,msg.obj);
				break;
			}	
			case 7001:{
				LemontreeIActivity mActivity = getActivityByName("CollectMomentActivity");
				if(mActivity!=null) mActivity.refresh(7001,msg.obj);
				break;
			}	
			case 7002:{
				LemontreeIActivity mActivity = getActivityByName("CollectMomentActivity");
				if(mActivity!=null) mActivity.refresh(7002,msg.obj);
				break;
			}
			case 5010:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5010,msg.obj);
				break;
			}
			case 5040:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5040,msg.obj);
				break;
			}
			case 5050:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5050,msg.obj);
				break;
			}
			case 5060:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5060,msg.obj);
				break;
			}
			case 5070:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5070,msg.obj);
				break;
			}
			case 5080:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5080,msg.obj);
				break;
			}
			case 5090:{
				LemontreeIActivity mActivity = getActivityByName("SearchResultActivity");
				if(mActivity!=null) mActivity.refresh(5090,msg.obj);
				break;
			}
			case 5020:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5020,msg.obj);
				break;
			}
			case 5030:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(5030,msg.obj);
				break;
			}
			case 10002:{
				LemontreeIActivity mActivity = getActivityByName("SMSActivity");
				if(mActivity!=null) mActivity.refresh(msg.what, msg.obj);
				break;
			}
			case 9001:{
				LemontreeIActivity mActivity = getActivityByName("ResetNickNameActivity");
				if(mActivity!=null) mActivity.refresh(msg.what, msg.obj);
				break;
			}
			case 10003:{
				LemontreeIActivity mActivity = getActivityByName("ContactActivity");
				if(mActivity!=null) mActivity.refresh(msg.what,msg.obj);
				break;
			}
			}
		}
	};
	
	public static void newTask(Task t) {
		System.out.println("能否执行"+isRun);
		tasks.add(t);
	}

	
	@Override
	public void onCreate() {
		isRun = true;
		System.out.println("onCreate");
		worker=new Thread(this);   
  	    worker.start();   
		super.onCreate();
	}

	@Override
	public void run() {
		while(isRun == true && worker == Thread.currentThread()) {
			if(!tasks.isEmpty()) {
				Task task = tasks.poll();
				if(task!=null) {
					this.doTask(task);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private void doTask(Task t) {
		Message msg = handler.obtainMessage();
		msg.what = t.getTaskId();
		switch (t.getTaskId()) {
		case 1000:{
			msg.obj = "服务启动成功";
			break;
		}
		case 1001:{
			System.out.println("QQs登录");
			String url = "/client/UserAction!openTencentSDKLogin.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_access_token", t.getTaskParams().get("user_access_token") + ""));
			params.add(new BasicNameValuePair("user_openid", t.getTaskParams().get("user_openid") + ""));
			params.add(new BasicNameValuePair("user_expire", t.getTaskParams().get("user_expire") + ""));
			params.add(new BasicNameValuePair("user_nick_name", t.getTaskParams().get("user_name") + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 2000:{
			String url = "/client/UserAction!register.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			UserInfo mUserInfo = (UserInfo) t.getTaskParams().get("NewUserInfo");
			params.add(new BasicNameValuePair("user_nick_name", mUserInfo.getNickname()));
			params.add(new BasicNameValuePair("user_name", mUserInfo.getUserName()));
			params.add(new BasicNameValuePair("user_id", mUserInfo.getUserID() + ""));
			params.add(new BasicNameValuePair("user_address", mUserInfo.getRegion()));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 3000:{
			String url = "/client/UserAction!getFollower.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", t.getTaskParams().get("user_id") + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 4000:{
			String url = "/client/UserAction!addFollower.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fan_id", t.getTaskParams().get("fan_id") + ""));
			params.add(new BasicNameValuePair("idol_id", t.getTaskParams().get("idol_id") + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5010:{
			String url = "/client/UserAction!getCircleInitalDetailMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5011:{
			String url = "/client/UserAction!getCircleInitalMomentById.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", t.getTaskParams().get("user_id") + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5020:{
			String url = "/client/UserAction!getCirclePullRefreshDetailMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id2", t.getTaskParams().get("m_id2")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5030:{
			String url = "/client/UserAction!getCirclePullLoadMoreDetialMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			params.add(new BasicNameValuePair("num", t.getTaskParams().get("num")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5031:{
			String url = "/client/UserAction!getCirclePullLoadMoreMomentById.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", t.getTaskParams().get("user_id") + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			params.add(new BasicNameValuePair("num", t.getTaskParams().get("num")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5040:{
			String url = "/client/UserAction!writeMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_txt", t.getTaskParams().get("m_txt")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5050:{
			String url = "/client/UserAction!writeMomentWithPics.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_txt", t.getTaskParams().get("m_txt")+""));
			params.add(new BasicNameValuePair("m_pics_str", t.getTaskParams().get("m_pics_str")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5060:{
			String url = "/client/UserAction!writeComment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_txt", t.getTaskParams().get("m_txt")+""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			params.add(new BasicNameValuePair("to_user_id", t.getTaskParams().get("to_user_id")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5070:{
			String url = "/client/UserAction!likeMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5080:{
			String url = "/client/UserAction!cancelLikeMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 5090:{
			String url = "/client/UserAction!searchUsers.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_txt", ""+t.getTaskParams().get("m_txt")));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 6000:{
			String url = "/client/UserAction!collectMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 6001:{
			String url = "/client/UserAction!cancelCollectMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 7001:{
			String url = "/client/UserAction!initalCollectMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 7002:{
			String url = "/client/UserAction!pullToLoadMoreCollect.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("collect_id", t.getTaskParams().get("collect_id")+""));
			params.add(new BasicNameValuePair("num", t.getTaskParams().get("num")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 9001:{
			String url = "/client/UserAction!modifyUserInfo.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("user_nick_name", t.getTaskParams().get("user_nick_name")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 10001:{
			String url = "/client/UserAction!getTelephone.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 10002:{
			String url = "/client/UserAction!setTelephone.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("user_telephone", t.getTaskParams().get("user_telephone")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case 10003:{
			String url = "/client/UserAction!syncPhone.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("user_telephone", t.getTaskParams().get("user_telephone")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		}
		handler.sendMessage(msg);
	}
	
	// restarts the service whenever it gets destroyed; the old polling thread ends and the new
	// service starts its own
	@Override
	public void onDestroy() {  
        worker = null;
        final Intent localIntent = new Intent();  
        localIntent.setClass(this,TaskService.class);  
        startService(localIntent);  
    }  
}
