/*
 * Tests OpenIMHelper against TUIKit's static sign-in and conversation state. login fetches a user
 * signature from StandInServer and must end with the user signed in. The chat and
 * conversation-list helpers start activities whose intents carry a serialized ChatInfo under
 * "chatInfo". The chat screen must show the chat id, and the conversation list must hold one entry
 * that reopens the same chat when clicked.
 */
package com.zenvoria.frame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.zenvoria.frame.openim.OpenIMHelper;
import com.zenvoria.frame.openim.chat.ChatActivity;
import com.zenvoria.frame.openim.chat.ConversationActivity;
import com.zenvoria.main.MainActivity;

import org.junit.Test;
import standin.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenIMHelperTest {

    @Test
    public void loginFetchesTheUserSigAndSignsInOnTheMainThread() throws Exception {
        StandInServer.ensureStarted();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String addr = "http://127.0.0.1:" + StandInServer.PORT;
        // A login with an empty user id comes first; the later assertion requires that the
        // signed-in user ends up as user-9.
        OpenIMHelper.login(main, addr, "", "open-0");
        OpenIMHelper.login(main, addr, "user-9", "open-9");
        // Polls for at most 100 × 50 ms = 5 seconds and stops as soon as any user is signed in.
        // Each round idles the main looper so that work the login posted there gets to run.
        for (int i = 0; i < 100 && TUIKit.getLoginUser() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("user-9", TUIKit.getLoginUser());
    }

    @Test
    public void chatOpensForTheIdAndTheConversationListOpensIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OpenIMHelper.getChattingActivityIntent(main, "{}", "客服", "user-7");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("user-7", ((ChatInfo) chat.getSerializableExtra("chatInfo")).getId());
        ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals("user-7", ((TextView) content(chatActivity)).getText().toString());

        OpenIMHelper.getConversationActivityIntent(main, "{}", "会话");
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), list.getComponent().getClassName());
        ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class, list).setup().get();
        ListView listView = (ListView) content(conversations);
        // The list must hold exactly one conversation, the chat opened for user-7 above.
        assertEquals(1, listView.getCount());
        shadowOf(listView).performItemClick(0);
        Intent again = shadowOf(conversations).getNextStartedActivity();
        assertEquals("user-7", ((ChatInfo) again.getSerializableExtra("chatInfo")).getId());
    }

    /**
     * Returns the first child of the content frame, which is the view each activity set as its
     * content.
     */
    static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
