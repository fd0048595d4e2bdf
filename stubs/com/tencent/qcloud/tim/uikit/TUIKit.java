package com.tencent.qcloud.tim.uikit;

import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the instant-messaging UI kit and its sign-in service (not rebuilt here). login
 * accepts any non-empty user id and user signature; the chats opened while a user is signed in
 * are that user's conversations, kept for this run only.
 */
public class TUIKit {

    private static String loginUser;
    private static final Map<String, List<ChatInfo>> conversations = new HashMap<>();

    public static void login(String userId, String userSig, IUIKitCallBack callBack) {
        if (userId == null || userId.isEmpty() || userSig == null || userSig.isEmpty()) {
            callBack.onError("login", 6017, "userId or userSig is empty");
            return;
        }
        loginUser = userId;
        callBack.onSuccess(null);
    }

    public static String getLoginUser() {
        return loginUser;
    }

    /** Records the chat as a conversation of the signed-in user. */
    public static void startChat(ChatInfo chatInfo) {
        List<ChatInfo> list = conversations.computeIfAbsent(loginUser, k -> new ArrayList<>());
        for (ChatInfo known : list) {
            if (known.getId().equals(chatInfo.getId())) {
                return;
            }
        }
        list.add(chatInfo);
    }

    public static List<ChatInfo> getConversationList() {
        return new ArrayList<>(conversations.getOrDefault(loginUser, new ArrayList<>()));
    }
}
