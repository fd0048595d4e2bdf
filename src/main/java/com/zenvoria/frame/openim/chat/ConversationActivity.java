/*
 * Lists the TUIKit conversations by id and opens ChatActivity for the row tapped. The ids are
 * collected in the same order as the conversation list, so a row position is also an index into
 * that list. The click handler uses this to find the tapped ChatInfo, which it passes under the
 * chatInfo extra that ChatActivity reads.
 */
package com.zenvoria.frame.openim.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表，点击一行进入单聊
 */
public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<ChatInfo> conversations = TUIKit.getConversationList();
        List<String> ids = new ArrayList<>();
        for (ChatInfo chatInfo : conversations) {
            ids.add(chatInfo.getId());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ids));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("chatInfo", conversations.get(position));
            startActivity(intent);
        });
        setContentView(listView);
    }
}
