package com.garlalia.medical.patient.bean;

/**
 * 一些全局变量
 *
 */
public class GlobalStatus {
    /**
     * 是否需要去刷新数据
     */
    public boolean AdressBookNeedRefresh = true;
    /**
     * 是否点击到新的朋友，true点击到了
     */
    public boolean NewFriendClick = false;
    /**
     * 今天还有多少未通知的的提醒
     */
    public int TodayRemindNum = 0;
}
