/*
 * Runs server calls requested by the screens on a background thread and hands each reply back to
 * the screen waiting for it. Screens register themselves in static lists and queue Task objects
 * through newTask. onCreate starts a polling thread that takes one task per second. doTask turns
 * each task into a form POST through HttpDownload and puts the reply into a Message tagged with
 * the task id. The Handler, running on the main thread, finds the target screen by class name and
 * calls its refresh. The queue and the screen lists are static, so they outlive any one service
 * instance.
 */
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

/**
 * Implements Runnable so that the service instance itself is the body of the polling thread
 * started in onCreate.
 */
public class TaskService extends Service implements Runnable{

	/**
	 * Set to true in onCreate and read by the polling loop; newTask only prints it, so tasks are
	 * queued whether or not a service is running.
	 */
	public static boolean isRun = false;
	// the screens queue tasks on the UI thread while the polling thread takes them
	private static Queue<Task> tasks = new ConcurrentLinkedQueue<Task>();
	/**
	 * The one thread allowed to keep polling: run exits once this no longer refers to the current
	 * thread. Setting it to null (onDestroy) or replacing it (a later onCreate) retires an old
	 * loop, and volatile makes that change visible to the loop.
	 */
	private static volatile Thread worker;
	/**
	 * Kept in registration order; lookups return the last match, so the newest registration of a
	 * class wins.
	 */
	private static ArrayList<LemontreeIFragment> fragments = new ArrayList<LemontreeIFragment>();
	/**
	 * Unlike fragments, activities can be taken out again with removeActivity, after which they
	 * stop receiving results.
	 */
	private static ArrayList<LemontreeIActivity> activities = new ArrayList<LemontreeIActivity>();
	
	/**
	 * No duplicate check: a fragment added twice simply appears twice in the list.
	 */
	public static void addFragment(LemontreeIFragment fragment) {
		fragments.add(fragment);
	}	
	
	public static void addActivity(LemontreeIActivity activity) {
		activities.add(activity);
	}
	
	/**
	 * ArrayList.remove drops only the first equal entry, so an activity registered twice keeps one
	 * copy that can still be chosen.
	 */
	public static void removeActivity(LemontreeIActivity activity) {
		activities.remove(activity);
	}
	
	// returns the most recently registered fragment whose class name contains the given name
	private LemontreeIFragment getFragmentByName(String fragmentName) {
		ArrayList<LemontreeIFragment> GoodFragments = new ArrayList<LemontreeIFragment>();
		if(!fragments.isEmpty()) {
			for(LemontreeIFragment f : fragments) {
				// indexOf must be greater than 0, so a match at the very start of the full class
				// name is rejected. For "a.b.LeftFragment" the text "LeftFragment" is found at
				// index 4 and passes. Any class whose name merely contains the text also matches.
				if(f!=null&&f.getClass().getName().indexOf(fragmentName)>0) {
					GoodFragments.add(f);
				}
			}
		}
		if(GoodFragments.size()==0) {
			return null;
		}
		else {
			// The last matching element is the one registered most recently.
			return GoodFragments.get(GoodFragments.size()-1);
		}
	}
	
	// returns the most recently registered activity whose class name contains the given name
	public LemontreeIActivity getActivityByName(String activityName) {
		ArrayList<LemontreeIActivity> GoodActivities = new ArrayList<LemontreeIActivity>();
		if(!activities.isEmpty()) {
			for(LemontreeIActivity a : activities) {
				// Same substring-past-index-0 rule as for fragments, applied to the full class
				// name of each activity.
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
			
	/**
	 * Created with no Looper argument while the service is being constructed, which happens on the
	 * main thread, so handleMessage runs there. This lets refresh touch views even though the
	 * request ran on the polling thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Each case finds a screen by class-name text and passes it msg.obj, the reply string
			// or null. If no screen matches, the reply is dropped. Ids with no case here, such as
			// QQ_LOGIN and USER_ADD_FRIEND, are still sent, but nothing receives them.
			switch (msg.what) {
			case Task.ACCOUNT_LOGIN:{
				LemontreeIFragment mFragment = getFragmentByName("LeftFragment");
				// Uses the one-argument refresh, as USER_REGISTER does. Most other cases also pass
				// the id so that a screen serving several tasks can tell the replies apart.
				if(mFragment!=null) mFragment.refresh(msg.obj);
				break;
			}
			case Task.USER_REGISTER:{
				LemontreeIActivity mActivity = getActivityByName("MainActivity");
				if(mActivity!=null) mActivity.refresh(msg.obj);
				break;
			}
			case Task.USER_FRIENDS:{
				LemontreeIFragment mFragment = getFragmentByName("FragmentFollow");
				// FragmentFollow receives both USER_FRIENDS and GET_TELEPHONE, and the id argument
				// is what separates the two replies.
				if(mFragment!=null) mFragment.refresh(Task.USER_FRIENDS,msg.obj);
				break;
			}
			case Task.GET_TELEPHONE:{
				LemontreeIFragment mFragment = getFragmentByName("FragmentFollow");
				if(mFragment!=null) mFragment.refresh(msg.what,msg.obj);
				break;
			}
			case Task.MOMENT_INITAL_FRIEND_CIRCLE_BY_ID:{
				LemontreeIActivity mActivity = getActivityByName("PrivateMomentActivity");
				// PrivateMomentActivity gets both the first page and the load-more pages of one
				// user's moments, told apart by id.
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_INITAL_FRIEND_CIRCLE_BY_ID,msg.obj);
				break;
			}
			case Task.MOMENT_PULL_LOADMORE_FRIEND_CIRCLE_BY_ID:{
				LemontreeIActivity mActivity = getActivityByName("PrivateMomentActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_PULL_LOADMORE_FRIEND_CIRCLE_BY_ID,msg.obj);
				break;
			}	
			// Most ids from here on go to CheeseDetailActivity, so that screen must branch on the
			// id it is given.
			case Task.COLLECT_MOMENT:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.COLLECT_MOMENT,msg.obj);
				break;
			}	
			case Task.CANCEL_COLLECT_MOMENt:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.CANCEL_COLLECT_MOMENt,msg.obj);
				break;
			}	
			case Task.INITAL_COLLECT_MOMENT:{
				LemontreeIActivity mActivity = getActivityByName("CollectMomentActivity");
				// CollectMomentActivity receives the first page here and later pages through
				// LOAD_MORE_COLLECT_MOMENT.
				if(mActivity!=null) mActivity.refresh(Task.INITAL_COLLECT_MOMENT,msg.obj);
				break;
			}	
			case Task.LOAD_MORE_COLLECT_MOMENT:{
				LemontreeIActivity mActivity = getActivityByName("CollectMomentActivity");
				if(mActivity!=null) mActivity.refresh(Task.LOAD_MORE_COLLECT_MOMENT,msg.obj);
				break;
			}
			case Task.MOMENT_INITAL_FRIEND_CIRCLE:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_INITAL_FRIEND_CIRCLE,msg.obj);
				break;
			}
			case Task.MOMENT_PUBLISH_WITHOUT_PICTURE:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_PUBLISH_WITHOUT_PICTURE,msg.obj);
				break;
			}
			case Task.MOMENT_PUBLISH_WITH_PICTURE:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_PUBLISH_WITH_PICTURE,msg.obj);
				break;
			}
			case Task.MOMENT_COMMENT:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_COMMENT,msg.obj);
				break;
			}
			case Task.MOMENT_LIKE:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_LIKE,msg.obj);
				break;
			}
			case Task.MOMENT_LIKE_CANCEL:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_LIKE_CANCEL,msg.obj);
				break;
			}
			case Task.SEARCH_USERS_BY_KEYWORDS:{
				LemontreeIActivity mActivity = getActivityByName("SearchResultActivity");
				if(mActivity!=null) mActivity.refresh(Task.SEARCH_USERS_BY_KEYWORDS,msg.obj);
				break;
			}
			case Task.MOMENT_PULL_REFRESH_FRIEND_CIRCLE:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMENT_PULL_REFRESH_FRIEND_CIRCLE,msg.obj);
				break;
			}
			case Task.MOMEN_PULL_LOADMORE_FRIEND_CIRCLE:{
				LemontreeIActivity mActivity = getActivityByName("CheeseDetailActivity");
				if(mActivity!=null) mActivity.refresh(Task.MOMEN_PULL_LOADMORE_FRIEND_CIRCLE,msg.obj);
				break;
			}
			case Task.SET_TELEPHONE:{
				LemontreeIActivity mActivity = getActivityByName("SMSActivity");
				// msg.what equals Task.SET_TELEPHONE in this case, so this is the same as passing
				// the constant.
				if(mActivity!=null) mActivity.refresh(msg.what, msg.obj);
				break;
			}
			case Task.MODIFY_NICK_NAME:{
				LemontreeIActivity mActivity = getActivityByName("ResetNickNameActivity");
				if(mActivity!=null) mActivity.refresh(msg.what, msg.obj);
				break;
			}
			case Task.SYNC_PHONE:{
				LemontreeIActivity mActivity = getActivityByName("ContactActivity");
				// The SYNC_PHONE reply goes to ContactActivity, while SET_TELEPHONE, which sends
				// the same parameter, goes to SMSActivity.
				if(mActivity!=null) mActivity.refresh(msg.what,msg.obj);
				break;
			}
			}
		}
	};
	
	/**
	 * Can be called from any thread because the queue is a ConcurrentLinkedQueue. The task waits
	 * there until the polling thread of a running service takes it.
	 */
	public static void newTask(Task t) {
		System.out.println("能否执行"+isRun);
		tasks.add(t);
	}

	
	@Override
	public void onCreate() {
		// isRun is set and worker is assigned before start, so the new thread's first loop check
		// already sees itself as the live worker.
		isRun = true;
		System.out.println("onCreate");
		worker=new Thread(this);   
  	    worker.start();   
		super.onCreate();
	}

	@Override
	public void run() {
		// An old thread leaves at its next check once worker points elsewhere, so after a restart
		// it stops within about one sleep.
		while(isRun == true && worker == Thread.currentThread()) {
			// Takes at most one task per pass and then sleeps. Five queued tasks therefore take
			// about five seconds, plus the time of their requests.
			if(!tasks.isEmpty()) {
				Task task = tasks.poll();
				// poll returns null on an empty queue; this check covers the queue having emptied
				// after isEmpty.
				if(task!=null) {
					this.doTask(task);
				}
			}
			// An interrupt during sleep is swallowed, so interrupting the thread does not end it;
			// only isRun or worker can.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	/**
	 * Runs on the polling thread and blocks on each HTTP request. After the switch it always sends
	 * one message whose what is the task id, so an id with no case here arrives at the handler
	 * with a null obj.
	 */
	private void doTask(Task t) {
		// obtainMessage hands out a pooled Message already targeted at handler.
		Message msg = handler.obtainMessage();
		msg.what = t.getTaskId();
		switch (t.getTaskId()) {
		case Task.ACCOUNT_LOGIN:{
			// Makes no network call and only passes a fixed confirmation string on to the left
			// fragment.
			msg.obj = "服务启动成功";
			break;
		}
		case Task.QQ_LOGIN:{
			System.out.println("QQs登录");
			String url = "/client/UserAction!openTencentSDKLogin.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Every value is built with + "", so a missing key or null value is sent as the text
			// "null" instead of failing.
			params.add(new BasicNameValuePair("user_access_token", t.getTaskParams().get("user_access_token") + ""));
			params.add(new BasicNameValuePair("user_openid", t.getTaskParams().get("user_openid") + ""));
			params.add(new BasicNameValuePair("user_expire", t.getTaskParams().get("user_expire") + ""));
			params.add(new BasicNameValuePair("user_nick_name", t.getTaskParams().get("user_name") + ""));
			// Only a path is given here; the reply string from sendPostHttpRequest becomes
			// msg.obj.
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.USER_REGISTER:{
			String url = "/client/UserAction!register.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Requires a UserInfo under "NewUserInfo". Another type fails the cast, and a missing
			// entry throws a NullPointerException at getNickname.
			UserInfo mUserInfo = (UserInfo) t.getTaskParams().get("NewUserInfo");
			params.add(new BasicNameValuePair("user_nick_name", mUserInfo.getNickname()));
			params.add(new BasicNameValuePair("user_name", mUserInfo.getUserName()));
			// getUserID is concatenated with "" to become the text value.
			params.add(new BasicNameValuePair("user_id", mUserInfo.getUserID() + ""));
			params.add(new BasicNameValuePair("user_address", mUserInfo.getRegion()));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.USER_FRIENDS:{
			String url = "/client/UserAction!getFollower.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", t.getTaskParams().get("user_id") + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.USER_ADD_FRIEND:{
			String url = "/client/UserAction!addFollower.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fan_id", t.getTaskParams().get("fan_id") + ""));
			params.add(new BasicNameValuePair("idol_id", t.getTaskParams().get("idol_id") + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_INITAL_FRIEND_CIRCLE:{
			String url = "/client/UserAction!getCircleInitalDetailMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The user id comes from JMessageClient.getMyInfo(), whose result is used directly, so
			// these tasks rely on a logged-in messaging user. The BY_ID tasks take user_id from
			// the parameters instead and can target any user.
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_INITAL_FRIEND_CIRCLE_BY_ID:{
			String url = "/client/UserAction!getCircleInitalMomentById.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", t.getTaskParams().get("user_id") + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_PULL_REFRESH_FRIEND_CIRCLE:{
			String url = "/client/UserAction!getCirclePullRefreshDetailMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			// Refresh sends the caller's m_id2, while load-more sends m_id1 together with num.
			params.add(new BasicNameValuePair("m_id2", t.getTaskParams().get("m_id2")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMEN_PULL_LOADMORE_FRIEND_CIRCLE:{
			String url = "/client/UserAction!getCirclePullLoadMoreDetialMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			params.add(new BasicNameValuePair("num", t.getTaskParams().get("num")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_PULL_LOADMORE_FRIEND_CIRCLE_BY_ID:{
			String url = "/client/UserAction!getCirclePullLoadMoreMomentById.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", t.getTaskParams().get("user_id") + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			params.add(new BasicNameValuePair("num", t.getTaskParams().get("num")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_PUBLISH_WITHOUT_PICTURE:{
			String url = "/client/UserAction!writeMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_txt", t.getTaskParams().get("m_txt")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_PUBLISH_WITH_PICTURE:{
			String url = "/client/UserAction!writeMomentWithPics.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_txt", t.getTaskParams().get("m_txt")+""));
			// The pictures travel only as the m_pics_str text; this case uploads no file.
			params.add(new BasicNameValuePair("m_pics_str", t.getTaskParams().get("m_pics_str")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_COMMENT:{
			String url = "/client/UserAction!writeComment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_txt", t.getTaskParams().get("m_txt")+""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			// A comment carries the moment's m_id1 and the to_user_id it replies to, along with
			// the current user.
			params.add(new BasicNameValuePair("to_user_id", t.getTaskParams().get("to_user_id")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_LIKE:{
			String url = "/client/UserAction!likeMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MOMENT_LIKE_CANCEL:{
			String url = "/client/UserAction!cancelLikeMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.SEARCH_USERS_BY_KEYWORDS:{
			String url = "/client/UserAction!searchUsers.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			// ""+value gives the same "null" text for a missing keyword as the + "" form.
			params.add(new BasicNameValuePair("m_txt", ""+t.getTaskParams().get("m_txt")));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.COLLECT_MOMENT:{
			String url = "/client/UserAction!collectMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.CANCEL_COLLECT_MOMENt:{
			String url = "/client/UserAction!cancelCollectMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("m_id1", t.getTaskParams().get("m_id1")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.INITAL_COLLECT_MOMENT:{
			String url = "/client/UserAction!initalCollectMoment.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.LOAD_MORE_COLLECT_MOMENT:{
			String url = "/client/UserAction!pullToLoadMoreCollect.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			// Paging for collections uses collect_id and num from the caller rather than m_id1.
			params.add(new BasicNameValuePair("collect_id", t.getTaskParams().get("collect_id")+""));
			params.add(new BasicNameValuePair("num", t.getTaskParams().get("num")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.MODIFY_NICK_NAME:{
			String url = "/client/UserAction!modifyUserInfo.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("user_nick_name", t.getTaskParams().get("user_nick_name")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.GET_TELEPHONE:{
			String url = "/client/UserAction!getTelephone.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.SET_TELEPHONE:{
			String url = "/client/UserAction!setTelephone.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			// Sends the same user_telephone parameter as SYNC_PHONE but to a different endpoint.
			params.add(new BasicNameValuePair("user_telephone", t.getTaskParams().get("user_telephone")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		case Task.SYNC_PHONE:{
			String url = "/client/UserAction!syncPhone.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", JMessageClient.getMyInfo().getUserID() + ""));
			params.add(new BasicNameValuePair("user_telephone", t.getTaskParams().get("user_telephone")+""));
			String result = HttpDownload.sendPostHttpRequest(url, params);
			msg.obj = result;
			break;
		}
		}
		// Posting queues the reply for the main thread, so the screen lookup happens later and may
		// find the screen already gone.
		handler.sendMessage(msg);
	}
	
	// restarts the service whenever it gets destroyed; the old polling thread ends and the new
	// service starts its own
	@Override
	public void onDestroy() {  
        // Tasks still queued are kept across the restart because the queue is static. A request
        // the old thread is already running still completes and posts its message.
        worker = null;
        final Intent localIntent = new Intent();  
        localIntent.setClass(this,TaskService.class);  
        startService(localIntent);  
    }  
}
