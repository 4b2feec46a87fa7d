/*
 * Thin wrapper over DeviceLayerAudioRecord that forwards the event listener and the start and stop
 * calls.
 */
package com.garlalia.medical.patient.base;

/**
 * 类名称：DeviceLayerSoundMeter
 * 带音量回调的录音器：start开始录音，stop结束后通过事件的stopped返回wav文件。
 */
public class DeviceLayerSoundMeter {

	private final DeviceLayerAudioRecord record;

	public DeviceLayerSoundMeter(DeviceLayerAudioRecordEvent callback) {
		record = new DeviceLayerAudioRecord(callback);
	}

	public void start() {
		record.start();
	}

	public void stop() {
		// Guarding on isRecording turns a stop before start, or a repeated stop, into a no-op
		// here.
		if (record.isRecording) {
			record.stop();
		}
	}
}
