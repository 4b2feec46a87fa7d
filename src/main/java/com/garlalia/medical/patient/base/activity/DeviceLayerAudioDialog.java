/*
 * Starts recording as soon as the dialog is built and shows the live amplitude in a horizontal bar
 * from 0 to 12. It is the recorder's event listener: Done stops the meter and the stopped event
 * carries the result to the callback. Cancel marks the dialog cancelled before stopping, so that
 * stopped event is swallowed and onFail is sent instead.
 */
package com.garlalia.medical.patient.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.garlalia.medical.patient.base.DeviceLayerAudioRecordEvent;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.base.DeviceLayerMediaRecordResult;
import com.garlalia.medical.patient.base.DeviceLayerSoundMeter;

/**
 * 类名称：DeviceLayerAudioDialog
 * 录音对话框：打开即开始录音并显示音量，“完成”结束录音并把wav文件交给回调，“取消”放弃。
 */
public class DeviceLayerAudioDialog extends DialogFragment implements DeviceLayerAudioRecordEvent {

	private final Activity activity;
	private final DeviceLayerCallback<DeviceLayerMediaRecordResult> callback;
	private DeviceLayerSoundMeter meter;
	private ProgressBar volume;
	/**
	 * Set before the meter is stopped on cancel, so stopped does not also report success.
	 */
	private boolean cancelled = false;

	public DeviceLayerAudioDialog(Activity activity, DeviceLayerCallback<DeviceLayerMediaRecordResult> callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		volume = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		// The amplitude is cast straight to an int progress, and ProgressBar clamps anything above
		// 12 to a full bar.
		volume.setMax(12);
		meter = new DeviceLayerSoundMeter(this);
		meter.start();
		// Back and outside taps are ignored, so the dialog can only close through the two buttons,
		// and each of them stops the meter.
		setCancelable(false);
		return new AlertDialog.Builder(activity).setTitle("正在录音...").setView(volume)
				.setPositiveButton("完成", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						meter.stop();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelled = true;
						meter.stop();
						// onFail gets no message; the activity's handler reports RESULT_CANCELED.
						callback.onFail(null);
					}
				}).create();
	}

	@Override
	public void onVolumeChange(double amplitude) {
		volume.setProgress((int) amplitude);
	}

	@Override
	public void stopped(DeviceLayerMediaRecordResult result) {
		if (!cancelled) {
			callback.onSuccess(result);
		}
	}
}
