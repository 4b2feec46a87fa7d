/*
 * Events a recorder raises: volume updates while recording, then the result once recording stops.
 */
package com.garlalia.medical.patient.base;

/**
 * 类名称：DeviceLayerAudioRecordEvent
 * 录音过程中的音量变化和录音结束事件。
 */
public interface DeviceLayerAudioRecordEvent {

	void onVolumeChange(double amplitude);

	void stopped(DeviceLayerMediaRecordResult result);
}
