/*
 * Plain mutable holder for a recording's name, file path and length, with no logic.
 */
package com.garlalia.medical.patient.base;

/**
 * 类名称：DeviceLayerMediaRecordResult
 * 一次录音的结果：文件名、路径和时长（秒）。
 */
public class DeviceLayerMediaRecordResult {
	public String name;
	public String path;
	public long time;
}
