/*
 * Read-only, serializable holder for one visit record, carrying the ids, names and avatars of both
 * the patient and the doctor, plus the date, age and sex as strings. With no setters, its fields
 * are filled by reflection-based parsing.
 */
package com.garlalia.medical.patient.bean;

import java.io.Serializable;

/**
 * 类名称：UserRecords
 * 一份就诊病历（findUserRecords.action的列表项），患者和医生各自的姓名头像都在里面。
 */
public class UserRecords implements Serializable {

	/**
	 * A fixed id, so Java serialization does not compute one from the fields.
	 */
	private static final long serialVersionUID = 1L;

	private String recordsId;
	private String userId;
	private String userName;
	private String head;
	private String doctorId;
	private String doctorName;
	private String doctorHead;
	private String createDate;
	private String age;
	private String sex;

	public String getRecordsId() {
		return recordsId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getHead() {
		return head;
	}

	public String getDoctorId() {
		return doctorId;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public String getDoctorHead() {
		return doctorHead;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getAge() {
		return age;
	}

	public String getSex() {
		return sex;
	}
}
