/*
 * Builds a phone-book screen. onCreate shows a progress dialog and starts MyThread, which reads
 * each device contact into contacts and joins their cleaned numbers into phoneStr. MyHandler takes
 * the list on the main thread, shows it grouped in an ExpandableListView and queues a SYNC_PHONE
 * task with phoneStr. refresh handles the answer: contacts whose numbers the server returns move
 * into contactsOld, the list is rebuilt from the rest, and each returned user is added as a header
 * row with nickname, local name, avatar and a click that opens FriendInfoActivity. Tapping a
 * contact still in the list opens an SMS invite.
 */
package com.dratatec.topics.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.R;
import com.dratatec.topics.adapters.Contact;
import com.dratatec.topics.adapters.Contact2Adapter;
import com.dratatec.topics.entity.bean.Friend;
import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.task.Task;
import com.dratatec.topics.tools.BitmapLoader;
import com.dratatec.topics.tools.HandleResponseCode;
import com.dratatec.topics.tools.NativeImageLoader;
import com.dratatec.topics.tools.SharePreferenceManager;
import com.dratatec.topics.tools.json.JsonFactory;
import com.dratatec.topics.ui.iactivity.LemontreeIActivity;
import com.dratatec.topics.view.AssortView;
import com.dratatec.topics.view.newroundview.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class ContactActivity extends Base4Activity implements LemontreeIActivity {
	
	/**
	 * Filled by MyThread, reassigned by MyHandler to the same list, and pruned in refresh.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Contacts whose number matched the server answer; building each header removes the one whose
	 * name it uses.
	 */
	private List<Contact> contactsOld = new ArrayList<Contact>();
	private ExpandableListView eListView;
	private AssortView assortView;
	private HashMap<String, Contact> contactHashMap;
	/**
	 * Closed when no contacts are found, when the SYNC_PHONE answer arrives, or when MyThread
	 * fails to trim phoneStr.
	 */
	private ProgressDialog proDialog;
	private int lastFirstVisibleItem = -1;
	/**
	 * Numbers from the SYNC_PHONE answer; index j is taken as the number of header row j.
	 */
	private ArrayList<String> contactsHasIDPhone = null;
	private MyHandler handler;
	DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Comma-joined cleaned numbers, e.g. "138 0000-1111" and "139-2222" become
	 * "13800001111,1392222", sent as user_telephone.
	 */
	private String phoneStr = "";
	private double mDensity;
	private int mDensityDPI;
	@Override
	public void initView() {
		
	}

	@Override
	public void refresh(Object... param) {
		final int taskID = Integer.parseInt(param[0].toString());
		// Metrics are reread on each call; mDensity sizes the avatar to 50 dp, e.g. 150 px square
		// at density 3.0.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensityDPI = dm.densityDpi;
		mDensity = dm.density;
		switch (taskID) {
		case Task.SYNC_PHONE:
			proDialog.dismiss();
			contactsOld = new ArrayList<Contact>();
			try {
				contactsHasIDPhone = JsonFactory.getFriends3(param[1].toString());

				//移除重复联系人
				int i;
				// remove(i--) keeps the element that shifts into slot i from being skipped, and
				// the break moves each contact at most once.
				for(i=0;i<contacts.size();i++){
					for(int j=0;j<contactsHasIDPhone.size();j++){
						if(contacts.get(i).getPhone().equals(contactsHasIDPhone.get(j))){
							contactsOld.add(contacts.get(i));	
							contacts.remove(i--);
							break;
						}
					}
				}
				//更新UI数据
				setupContactsListView(contacts);
				//已有ID的好友
				final ArrayList<Friend> fd = JsonFactory.getContactsHasID(param[1].toString());
				
				//给listView添加header（已有ID）
				for(i=0;i<fd.size();i++){
					// A final copy of i so the callbacks below can still read this row after the
					// loop has moved on.
					final int j = i;
					LinearLayout hearderViewLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.contact_header_item,null);
					final RoundImageView headerID = (RoundImageView)hearderViewLayout.findViewById(R.id.contact_header_item_header_id);
					TextView nickName = (TextView)hearderViewLayout.findViewById(R.id.nickname);
					TextView name = (TextView)hearderViewLayout.findViewById(R.id.name);
					nickName.setText(fd.get(j).getUser_nick_name());
					// The name is that of the first contact not yet shown whose number is the one
					// of answer row j (getFriends3 reads the same rows in the same order).
					for (Contact contact : contactsOld) {
						if (contact.getPhone().equals(contactsHasIDPhone.get(j))) {
							name.setText(contact.getName());
							// The loop breaks right after the removal, so it does not keep
							// iterating over the changed list; a later header with the same number
							// gets the next such contact.
							contactsOld.remove(contact);
							break;
						}
					}
					// The avatar loads asynchronously: on code 0 with a real file it is decoded at
					// 50*mDensity px square, cached under the user name and shown; otherwise the
					// layout's default image stays.
					JMessageClient.getUserInfo(fd.get(j).getUser_name(), new GetUserInfoCallback() {
						
						@Override
						public void gotResult(int responseCode, String responseMessage,
								UserInfo userInfo) {
							if (responseCode == 0) {
						        File file = userInfo.getAvatarFile();
						        if (file != null && file.isFile()) {
						            Bitmap bitmap = BitmapLoader.getBitmapFromFile(file.getAbsolutePath(), (int)(50*mDensity), (int)(50*mDensity));
						            NativeImageLoader.getInstance().updateBitmapFromCache(fd.get(j).getUser_name(), bitmap);
									headerID.setImageBitmap(bitmap);
						        }
						    }
						}
					});
					
					// The friend cache is read again for each header; the key is user name, the
					// literal "$ggsmida$", then user id.
					HashMap<String, Friend> mHashMapFriend = SharePreferenceManager.getCacheFriend(this, JMessageClient.getMyInfo().getUserName());
					final boolean isFriend;
					if(mHashMapFriend.containsKey(fd.get(i).getUser_name() + "$ggsmida$" + fd.get(i).getUser_id())){
						isFriend = true;
					}else
						isFriend = false;
					eListView.addHeaderView(hearderViewLayout);
					hearderViewLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							final boolean isInCommunicate = CheeseListFragment.isExistConv(fd.get(j).getUser_name());
							final Intent intent = new Intent();
							final String mTargetId = fd.get(j).getUser_name();
							// With an existing conversation the profile opens at once; otherwise
							// the user info is fetched first, a single conversation is created,
							// and the profile opens only on code 0, other codes going to
							// HandleResponseCode.
							if(CheeseListFragment.isExistConv(mTargetId)){
								
								intent.putExtra("targetID", mTargetId);
								intent.putExtra("osFriends", isFriend);
								intent.setClass(ContactActivity.this, FriendInfoActivity.class);		
								intent.putExtra("NEED_FINISH", 1);
								// onActivityResult ignores this request code and reacts only to
								// result code 20.
								startActivityForResult(intent,10011);
							}else{
								JMessageClient.getUserInfo(mTargetId, new GetUserInfoCallback() {
									
									@Override
									public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
										if(responseCode == 0){
											Conversation.createSingleConversation(mTargetId);
											intent.putExtra("targetID", mTargetId);
											intent.setClass(ContactActivity.this, FriendInfoActivity.class);
											intent.putExtra("osFriends", isFriend);
											intent.putExtra("isInConversation", isInCommunicate);
											intent.putExtra("NEED_FINISH", 1);
											startActivityForResult(intent,10011);
										}else{
											HandleResponseCode.onHandle(ContactActivity.this, responseCode, true);
										}
									}
								});
								
							}
							
						}
					});
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		resoreTheActionBar();
		TaskService.addActivity(this);
		eListView = (ExpandableListView) findViewById(R.id.elist_list);
		assortView = (AssortView) findViewById(R.id.assort);
		handler = new MyHandler();
		proDialog = ProgressDialog.show(this, "", "更新通信录名单中...");
		new MyThread().start();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void setupContactsListView(List<Contact> contactsArr) {

		// If getContacts throws, contactHashMap stays this empty map and the list view keeps its
		// previous adapter.
		contactHashMap = new HashMap<String, Contact>();
		try {
			contactHashMap = JsonFactory.getContacts(contactsArr);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

        //获得所有key的set
        Set<String> set = contactHashMap.keySet();
        // Group order follows the HashMap key set, not sorted order.
        List<String> list = new ArrayList<String>(set);
    	final Contact2Adapter adapter2 = new Contact2Adapter(this, list, contactHashMap, this);
		eListView.setAdapter(adapter2);
		
		
		int groupCount = adapter2.getGroupCount();
		// 始终展开ExpandableListView
		for (int i = 0; i < groupCount; i++) {
			eListView.expandGroup(i);
		}

		assortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			View layoutView = LayoutInflater.from(ContactActivity.this).inflate(R.layout.alert_dialog_menu_layout, null);
			TextView text = (TextView) layoutView.findViewById(R.id.content);
			PopupWindow popupWindow;
			@Override
			public void onTouchAssortListener(String str) {
				// -1 means no group exists for the touched letter, so the selection is left as it
				// is.
				int index = adapter2.getAssort().getHashList().indexOfKey(str);
				if (index != -1) {
					eListView.setSelectedGroup(index);
				}
				// One popup per touch: the first touch creates a 200x200 popup shown at the window
				// centre, later moves only change its letter, and onTouchAssortUP dismisses it and
				// clears the field so the next touch makes a new one.
				if (popupWindow != null) {
					
					text.setText(str);
				} else {
					popupWindow = new PopupWindow(layoutView, 200, 200, false);
					// 显示PopupWindow
					popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					
				}
				text.setText(str);
			}
			@Override
			public void onTouchAssortUP() {
				if (popupWindow != null)
					popupWindow.dismiss();
				popupWindow = null;
			}
		});

		// 实现childView的点击事件
		eListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The child position maps through the adapter to a key in contactHashMap; that
				// contact's number gets the fixed invitation text.
				Contact t = contactHashMap.get(adapter2.getChild(
						groupPosition, childPosition));
				String str = "我正在使用柠萌APP，在这里可以享受到纯粹的社交体验，快来体验吧！http://203.0.113.10:8080/LemontreeUploadImage/updateInfo/new.apk";
				doSendSMSTo(t.getPhone(),str);
				return true;
			}
		});
	}
	/**
	 * 发送短信
	 * @param receiver
	 * @param message
	 */
	public void doSendSMSTo(String receiver,String message){
		   // Numbers failing isGlobalPhoneNumber open nothing and give no feedback.
		   if(PhoneNumberUtils.isGlobalPhoneNumber(receiver)){
		    Intent sendIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+receiver));
		    sendIntent.putExtra("sms_body",message); 
		    startActivity(sendIntent);
		   }
	}
	/**
	 * 获取sortKey的首个字符，如果是英文字母就直接返回，否则返回#。
	 *
	 * @param sortKeyString
	 *            数据库中读取出的sortKey
	 *
	 * @return 英文字母或者#
	 */
	private String getSortKey(String sortKeyString) {
		// Takes the first character uppercased, e.g. "zhang" gives "Z" and "3abc" gives "#"; an
		// empty string throws here.
		String key = sortKeyString.substring(0, 1).toUpperCase();
		if (key.matches("[A-Z]")) {
			return key;
		}
		return "#";
	}


    
	/**
	 * Same action bar setup as the collect screen, with this screen's title.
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
		mTextView.setText("通信录");      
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

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 20){
			Intent intent = new Intent();
			intent.putExtra("FriendTargetID", data.getStringExtra("FriendTargetID"));
			setResult(20, intent);
			finish();
		}
    }
	private class MyThread extends Thread {

		@Override
		public void run() {
			// Runs off the main thread; each contact needs a second query on the phone table
			// filtered by its CONTACT_ID.
			super.run();

			String str = "";
			// 得到ContentResovler对象
			ContentResolver cr = getContentResolver();
			// 取得电话本中开始一项的光标
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, null);
			// 向下移动光标
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				// 取得联系人名字
				int nameFieldColumnIndex = cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				String contactt = cursor.getString(nameFieldColumnIndex);
				contact.setName(contactt);

				str += contactt + ":/n";
				String contactId = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				// The sort key is the contact's _ID, not its name.
				contact.setSortKey(contactId);

				// 取得电话号码
				Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ "=" + contactId, null, null);
				// Keeps only the last number row; a contact with no number gets "" and still adds
				// an empty entry to phoneStr.
				String onlyPhone = "";
				while (phone.moveToNext()) {
					String strPhoneNumber = phone
							.getString(phone
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
					onlyPhone = strPhoneNumber;
					str += strPhoneNumber + "/n";
					Log.i("TAG", "phoneNumber:" + strPhoneNumber + "contact"
							+ contactt);
				}
				// Trims, then strips spaces and dashes, e.g. "+86 138-0000-1111" becomes
				// "+8613800001111".
				String p2 = onlyPhone.trim().replace(" ", "");
				String p3 = p2.replace("-", "");
				phoneStr += p3 + ",";
				contact.setPhone(p3);
				phone.close();
				contacts.add(contact);

			}
			cursor.close();
			try {
				// Drops the trailing comma. With no contacts phoneStr is "", substring throws, and
				// the screen closes its dialog and finishes without posting a message.
				phoneStr = phoneStr.substring(0, phoneStr.length() - 1);
				// The handler was created on the main thread in onCreate, so the list is built on
				// the UI thread; phoneStr is complete before the message is sent.
				Message msg = handler.obtainMessage();
				msg.obj = contacts;
				handler.sendMessage(msg);
			} catch (Exception e) {
				proDialog.dismiss();
				finish();
			}
		}
	}
    private class MyHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// An empty list closes the dialog and skips the server sync.
    		if (((List<Contact>) msg.obj).size() > 0) {
    			setupContactsListView((List<Contact>) msg.obj);
    			contacts = (List<Contact>) msg.obj;
    			proDialog.setMessage("同步本地通信录成功，正在同步后台服务器...");
    			HashMap <String, Object> map = new HashMap<String, Object>();
    			map.put("user_telephone", phoneStr);
    			TaskService.newTask(new Task(Task.SYNC_PHONE, map));
    		}else{
    			proDialog.dismiss();
    		}
    	}
    }
}
