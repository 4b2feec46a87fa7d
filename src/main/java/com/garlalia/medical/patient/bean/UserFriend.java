/*
 * Serializable friend record that Gson fills from server JSON and that UserFriendDao stores whole
 * as JSON, so its field names are both the wire format and the storage format. onlineStatus is the
 * only field with a setter, so it is the only one that can be changed after parsing. There are no
 * setters for the other fields, so they are filled only through reflection-based parsing.
 */
package com.garlalia.medical.patient.bean;

import java.io.Serializable;

/**
 * 好友：getAllUserFriend.action 分组成员及 newfriend 推送的一项，由 Gson 生成
 */
public class UserFriend implements Serializable {
    /**
     * A fixed serialization id, so Java serialization does not derive one from the field set.
     */
    private static final long serialVersionUID = 1L;
    private String userId;
    private String realName;
    private String mobile;
    private String head;
    private String sex;
    private String birthday;
    private String province;
    private String city;
    private String district;
    private String userType;// 0病人 1医生
    private String onlineStatus;// 好友申请状态：1已添加 2已忽略
    private String allow;// 申请附言

    public String getUserId() {
        return userId;
    }

    public String getRealName() {
        return realName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getHead() {
        return head;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getUserType() {
        return userType;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    /**
     * Lets the friend-request state be updated locally after parsing.
     */
    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getAllow() {
        return allow;
    }
}
