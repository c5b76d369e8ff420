/*
 * Everything runs once in onCreate, in order: apply the stored theme, set up a toolbar whose up
 * arrow goes back, turn the "messageArray" extra into Message objects for a MessageAdapter, and
 * finally send the acknowledgement broadcast. The broadcast goes out even when the extra is
 * missing or cannot be parsed.
 */
package com.pridanor.currentAffairs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import objects.Message;
import objects.MessageAdapter;

/**
 * Opened from the chat service's direct notification. Lists the messages passed as the JSON array
 * string "messageArray" and then tells the service they were seen (MESSAGE_ACK), which clears its
 * pending notification lists.
 */
public class NotificationActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public ListView listView;
    public MessageAdapter adapter;
    public List<Message> messageList = new ArrayList<Message>();
    public int mThemeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Theme
        mThemeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        // "nightMode" holds a style resource id, and 0 means none stored yet. The base theme is
        // then written back so later screens read a nonzero id.
        if (mThemeId != 0) {
            setTheme(mThemeId);
        } else {
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            setTheme(mThemeId);
        }
        setContentView(R.layout.notification);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("Notifications");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without the extra the list stays empty, but the acknowledgement below is still sent.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("messageArray")) {
            try {
                // Each element is turned back into text and parsed by convertJsonToMessage, which
                // fills any missing key with "" or 0.
                JSONArray messages = new JSONArray(getIntent().getExtras().getString("messageArray"));
                for (int i = 0; i < messages.length(); i++) {
                    messageList.add(Message.convertJsonToMessage(messages.getJSONObject(i).toString()));
                }
            } catch (JSONException e) {
                // If the array itself is malformed, nothing is added. If element i is not an
                // object, the loop stops there and messages 0 to i-1 stay in the list.
                e.printStackTrace();
            }
        }

        listView = (ListView) findViewById(R.id.notificationList);
        adapter = new MessageAdapter(this, R.layout.message_row_template, messageList);
        listView.setAdapter(adapter);

        // The messages are shown, so the service can forget them.
        Log.e("NotificationActivity", "Sending for clearance");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.rabbitmq.MESSAGE_ACK");
        // setPackage restricts delivery to receivers inside this app's own package.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }
}
