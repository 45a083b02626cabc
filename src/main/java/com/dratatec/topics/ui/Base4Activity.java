package com.dratatec.topics.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.ui.iactivity.LemontreeIActivity;

/**
 * Base of the screens: an AppCompatActivity with an action bar that starts TaskService, which
 * carries out the tasks the screens queue. A screen that registered with TaskService leaves it
 * when destroyed.
 */
public class Base4Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, TaskService.class));
    }

    @Override
    protected void onDestroy() {
        if (this instanceof LemontreeIActivity) {
            TaskService.removeActivity((LemontreeIActivity) this);
        }
        super.onDestroy();
    }
}
