package com.dratatec.topics.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;

import com.dratatec.topics.R;
import com.dratatec.topics.tools.BitmapLoader;
import com.dratatec.topics.tools.HandleResponseCode;

import java.io.File;

/**
 * Shows the user named by "targetID": nickname, user name and avatar. Sending a message answers
 * result code 20 with "FriendTargetID", which every caller passes up to its own caller.
 */
public class FriendInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);
        final String targetID = getIntent().getStringExtra("targetID");
        final ImageView avatar = (ImageView) findViewById(R.id.friend_info_avatar);
        final TextView nickName = (TextView) findViewById(R.id.friend_info_nickname);
        TextView userName = (TextView) findViewById(R.id.friend_info_username);
        userName.setText(targetID);
        final int size = (int) (50 * getResources().getDisplayMetrics().density);
        JMessageClient.getUserInfo(targetID, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                if (responseCode == 0) {
                    nickName.setText(userInfo.getNickname());
                    File file = userInfo.getAvatarFile();
                    if (file != null && file.isFile()) {
                        avatar.setImageBitmap(BitmapLoader.getBitmapFromFile(file.getAbsolutePath(), size, size));
                    }
                } else {
                    HandleResponseCode.onHandle(FriendInfoActivity.this, responseCode, false);
                }
            }
        });
        findViewById(R.id.friend_info_send_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("FriendTargetID", targetID);
                setResult(20, intent);
                finish();
            }
        });
    }
}
