/*
 * Success-or-failure callback for device results: subclasses must handle success, and failure is
 * ignored unless overridden.
 */
package com.garlalia.medical.patient.base;

/**
 * 类名称：DeviceLayerCallback
 * 设备层（相机、图库、录音）的结果回调。onFail默认什么都不做。
 */
public abstract class DeviceLayerCallback<T> {

	public abstract void onSuccess(T result);

	public void onFail(String msg) {
	}
}
