package com.garlalia.medical.patient.utils;

/**
 * MyScrollLayout 翻到另一页时回调
 */
public interface OnViewChangeListener {
    /** @param position 当前页（只数可见的子视图） */
    void OnViewChange(int position);
}
