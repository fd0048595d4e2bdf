/*
 * Opens a single chat: reads the serialized ChatInfo under the extra key chatInfo, passes it to
 * TUIKit.startChat, and shows the chat id as the window title and as the only content, a plain
 * TextView.
 */
package com.zenvoria.frame.openim.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

/**
 * 单聊界面
 */
public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatInfo chatInfo = (ChatInfo) getIntent().getSerializableExtra("chatInfo");
        TUIKit.startChat(chatInfo);
        setTitle(chatInfo.getId());
        TextView textView = new TextView(this);
        textView.setText(chatInfo.getId());
        setContentView(textView);
    }
}
