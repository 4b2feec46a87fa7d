/*
 * One chat message, built either from a pushed JSON item or column by column from the local table.
 * content keeps the message body as JSON text, so one field can carry a text, voice or image
 * payload, and getText turns it into a one-line preview.
 */
package com.garlalia.medical.patient.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天记录：WebSocket "chat" 推送的一项 {friendId, realName, date, content:{txt | voiceUrl | imageUrl}}，
 * 或自己发出的一条，由 UserChatDao 保存
 */
public class UserChat {
    private String userId;// 本人id
    private String friendId;// 对方id
    private String realName;// 对方姓名
    private String ctype;// 1收到 0发出
    private String status;// 0未读 1已读
    private String chatTime;
    private String content;// content 的 JSON 文本

    public UserChat() {
    }

    /**
     * Only friendId, realName and content come from the push, and a missing key becomes "" through
     * optString; userId, ctype, status and chatTime stay null until the caller sets them.
     */
    public UserChat(JSONObject obj) {
        friendId = obj.optString("friendId");
        realName = obj.optString("realName");
        JSONObject c = obj.optJSONObject("content");
        // A nested object is stored as its JSON text; a plain string is kept as it is, and getText
        // then returns it raw.
        content = c != null ? c.toString() : obj.optString("content");
    }

    /**
     * 列表中显示的文字：语音为[语音]，图片为[图片]
     */
    public String getText() {
        try {
            JSONObject c = new JSONObject(content);
            // Voice wins over image when both keys are present; a body with neither returns txt,
            // or "" if txt is absent.
            if (c.has("voiceUrl")) {
                return "[语音]";
            }
            return c.has("imageUrl") ? "[图片]" : c.optString("txt");
        } catch (JSONException e) {
            // Content that is not JSON, e.g. a plain string, is shown unchanged.
            return content;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getChatTime() {
        return chatTime;
    }

    public void setChatTime(String chatTime) {
        this.chatTime = chatTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
