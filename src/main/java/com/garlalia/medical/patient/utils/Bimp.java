/*
 * Holds the chosen image paths in one static list shared across the whole process. clear() empties
 * it in place.
 */
package com.garlalia.medical.patient.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名称：Bimp
 * 当前编辑页面已选图片的本地路径（拍照或图库），最多9张。
 */
public class Bimp {

	public static List<String> selectedPaths = new ArrayList<String>();

	public static void clear() {
		selectedPaths.clear();
	}
}
