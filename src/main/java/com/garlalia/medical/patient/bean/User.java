/*
 * Data holder for the signed-in account. Gson fills its fields from server JSON and writes them
 * back out as JSON, so each field name is also its wire and storage name, and renaming one changes
 * what is read and saved. Codes such as sex and user type are kept as strings. docStatus, title
 * and academicDegree have setters but no getters here, yet they still travel through Gson with the
 * other fields.
 */
package com.garlalia.medical.patient.bean;

/**
 * 当前登录的用户：由 Gson 从登录/注册返回生成，UserDao 以 JSON 保存
 */
public class User {
    private String userId;
    private String mobile;
    private String pwd;
    private String realName;
    private String nickName;
    private String head;
    private String sex;// 1男 2女
    /**
     * Kept as the server's text; no date parsing happens here.
     */
    private String birthday;
    private String province;
    private String city;
    private String district;
    private String userType;// 0病人 1医生
    private String userIds;// 好友分组 JSON 数组 [{groupName, members:[...]}]
    private String docStatus;
    private String title;
    private String academicDegree;

    public String getUserId() {
        return userId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getUserType() {
        return userType;
    }

    public String getUserIds() {
        return userIds;
    }

    /**
     * UserFriendService stores the whole group array here as JSON text, replacing any earlier
     * value.
     */
    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public void setDocStatus(String docStatus) {
        this.docStatus = docStatus;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAcademicDegree(String academicDegree) {
        this.academicDegree = academicDegree;
    }
}
