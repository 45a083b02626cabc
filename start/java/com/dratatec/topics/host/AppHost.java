/*
 * Every helper here is static and works on two pieces of shared state: the one BackendServer, and
 * the contacts list that addContact fills and the Contacts provider reads. start() must run first,
 * because post and signUp reach the server only through the topics.server.url property it sets.
 * startTaskService belongs after the activity's setup has issued startService. stopTaskService
 * belongs at the end of each run, so the next run's TaskService begins with empty static
 * collections and no one signed in. waitFor is the way to let main-thread work, such as posted
 * server answers, run while a condition is polled.
 */
package com.dratatec.topics.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import backend.BackendServer;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.dratatec.topics.service.TaskService;
import com.dratatec.topics.tools.connect.HttpDownload;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, shared by the start runner and the tests:
 * the replacement server on 127.0.0.1 with the app's server setting pointed at it,
 * ApplicationInfo.nativeLibraryDir for Fresco.initialize, TaskService created as Android creates it
 * on the screens' startService call (and stopped between runs), a contacts provider holding the
 * contacts a run made, and users signed up through the IM stand-in and the server.
 */
public final class AppHost {
    /**
     * Created by the first start() call and kept for the JVM's lifetime; later start() calls reuse
     * it instead of binding another port.
     */
    private static BackendServer server;
    /**
     * Each entry is the id, then the name, then the phone numbers, e.g. {"2", "Anna", "139 0000
     * 0002"}; addContact appends and Contacts.query reads it with no locking.
     */
    private static final List<String[]> contacts = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the server once, points the app at it and readies the application for the screens. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            // Both the www path and the uploads are resolved as files: the www path against the
            // working directory, the uploads in a new temp directory each time a server is made.
            server = new BackendServer(Paths.get("stubs/server/www").toAbsolutePath(), Files.createTempDirectory("topics-upload"));
            // Port 0 asks for any free port, so the address is only known through server.url()
            // below, never as a fixed number.
            server.start(0);
        }
        // Set on every call, even when the server already existed, so a run that clears system
        // properties still gets the address before its first post.
        System.setProperty("topics.server.url", server.url());
        // A new, empty temp directory on each call, so nativeLibraryDir always names a directory
        // that exists.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                Files.createTempDirectory("topics-lib").toString();
        // Emptied so contact ids, which addContact derives from the list size, start again at 1 in
        // every run.
        contacts.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Creates TaskService as Android would on the screens' startService call; once per run. */
    public static void startTaskService() {
        // Pops the oldest pending startService intent; it is null when the screen started no
        // service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent is consumed even when TaskService.isRun stops the build, so a later call will
        // not see it again.
        if (intent != null && !TaskService.isRun) {
            Robolectric.buildService(TaskService.class, intent).create();
        }
    }

    /** Ends TaskService's polling thread and forgets its queue and registered screens. */
    public static void stopTaskService() throws Exception {
        TaskService.isRun = false;
        // The three static collections are cleared by reflection; renaming any of these fields in
        // TaskService makes getDeclaredField throw NoSuchFieldException here.
        for (String name : new String[] {"tasks", "fragments", "activities"}) {
            Field field = TaskService.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Collection<?>) field.get(null)).clear();
        }
        // Gives TaskService's polling thread a little over a second to notice that isRun is false
        // before the IM user is signed out beneath it.
        Thread.sleep(1100);
        // After this, getMyInfo is null until the next signUp.
        JMessageClient.logout();
    }

    /** Signs the user up and in through the IM stand-in and registers it with the server. */
    public static UserInfo signUp(String userName, String nickname, File avatar) {
        BasicCallback ignore = new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
            }
        };
        // In a second run in the same JVM the account already exists, so register answers "User
        // exists", but login still works with the same password.
        JMessageClient.register(userName, "secret", ignore);
        JMessageClient.login(userName, "secret", ignore);
        // getMyInfo builds a new UserInfo each time, so setNickname on it changes nothing until
        // updateMyInfo copies the nickname into the account.
        UserInfo me = JMessageClient.getMyInfo();
        me.setNickname(nickname);
        JMessageClient.updateMyInfo(UserInfo.Field.nickname, me, ignore);
        if (avatar != null) {
            JMessageClient.updateUserAvatar(avatar, ignore);
        }
        // The IM user ID becomes the server's user_id, which every later post for this user sends;
        // user_address goes as an empty field.
        post("register", "user_id", "" + me.getUserID(), "user_name", userName, "user_nick_name", nickname, "user_address", "");
        // This snapshot was taken before updateUserAvatar, so its getAvatarFile() is null even
        // when an avatar was given.
        return me;
    }

    /** Posts one form to the server's UserAction, as TaskService does, and returns the answer. */
    public static String post(String action, String... fields) {
        // Fields alternate name and value: post("likeMoment", "user_id", "1000", "m_id1", "2")
        // sends user_id=1000 and m_id1=2; an odd count fails on the last name with
        // ArrayIndexOutOfBoundsException.
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        // For the action "register" the path is /client/UserAction!register.action.
        return HttpDownload.sendPostHttpRequest("/client/UserAction!" + action + ".action", params);
    }

    /** Adds a contact with its phone numbers, if any, to the phone's contacts provider. */
    public static void addContact(String name, String... phones) {
        // The id is the list size plus one, so after start() the contacts get "1", "2" and "3" in
        // the order they were added.
        List<String> contact = new ArrayList<>(Arrays.asList("" + (contacts.size() + 1), name));
        contact.addAll(Arrays.asList(phones));
        contacts.add(contact.toArray(new String[0]));
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** The contacts provider's two queries: all contacts, and one contact's phone numbers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the exact contacts URI gets the id and name listing.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                for (String[] contact : contacts) {
                    cursor.addRow(new Object[] {contact[0], contact[1]});
                }
                return cursor;
            }
            // Every other URI is answered as the phone-number query.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] contact : contacts) {
                // A contact matches only when the selection is literally CONTACT_ID + "=" + id,
                // e.g. "contact_id=2"; a query that passes the id through selectionArgs gets no
                // rows.
                if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact[0])) {
                    // Entries from index 2 on are the phone numbers, so a contact added without
                    // phones gives an empty cursor.
                    for (int i = 2; i < contact.length; i++) {
                        cursor.addRow(new Object[] {contact[i]});
                    }
                }
            }
            return cursor;
        }

        /**
         * Insert, delete and update change nothing, so the app can only read the contacts made
         * through addContact.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
