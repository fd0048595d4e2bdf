package com.tencent.qcloud.tim.uikit.modules.chat.base;

import java.io.Serializable;

/** Stand-in for the IM UI kit's chat description (see TUIKit): the chat's type and id. */
public class ChatInfo implements Serializable {

    private int type;
    private String id;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
