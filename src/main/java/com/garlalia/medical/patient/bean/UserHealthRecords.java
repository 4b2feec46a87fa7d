/*
 * Read-only holder for one self-recorded health entry; with no setters, its fields are filled only
 * by reflection-based parsing such as Gson.
 */
package com.garlalia.medical.patient.bean;

/**
 * 类名称：UserHealthRecords
 * 一条自我记录（findUserHealthRecords.action的列表项）。
 */
public class UserHealthRecords {

	private String seqDataId;
	private String userId;
	private String content;
	private String createDate;

	public String getSeqDataId() {
		return seqDataId;
	}

	public String getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}
}
