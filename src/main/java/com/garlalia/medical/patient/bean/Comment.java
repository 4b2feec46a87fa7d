/*
 * A comment record built from a JSON string or through setters. The JSON constructor reads the
 * user id, creation date, comment id and a nested "content" object. The user id and comment id go
 * through setters, so both pass through SysUtils.subStr on every path. The creation date and chat
 * text are stored as given.
 */
package com.garlalia.medical.patient.bean;

import com.garlalia.medical.patient.utils.SysUtils;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
    private static final long serialVersionUID = -4971293475802753482L;
    private String userId;//用户id
    private String createDate;//创建时间
    private String commentId;//评论的id
    private String chat;//评论的对话框

    public Comment() {

    }

    /**
     * getString and getJSONObject throw JSONException when "userId", "createDate", "commentId" or
     * "content" is missing, so all four are required. "chat" inside "content" is optional and
     * stays null when absent.
     */
    public Comment(String body) throws JSONException, ParseException {

        JSONObject obj = new JSONObject(body);
        setUserId(obj.getString("userId"));

        // Assigned directly rather than through setCreateDate; that setter stores the value
        // unchanged, so the result is the same.
        createDate = obj.getString("createDate");
        setCommentId(obj.getString("commentId"));
        JSONObject content = obj.getJSONObject("content");
        if (content.has("chat"))
            chat = content.getString("chat");

    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        // Both id setters transform their input with SysUtils.subStr, so a getter can return
        // something other than what was passed in.
        this.userId = SysUtils.subStr(userId);
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = SysUtils.subStr(commentId);
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

}
