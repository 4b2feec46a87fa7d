/*
 * Derives a chat image's full and thumbnail URLs, and their local file names, from one URL.
 */
package com.garlalia.medical.patient.bean;

import com.garlalia.medical.patient.utils.SysUtils;

/**
 * 聊天图片的地址：原图即 imageUrl，缩略图是同一地址加参数 type=mini；
 * 本地文件名取地址的最后一段，缩略图前加 mini_
 */
public class ImageUrl2Mini {
    private final String httpUrl;

    public ImageUrl2Mini(String imageUrl) {
        httpUrl = imageUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public String getHttpUrlFileName() {
        // Returns the text after the last slash, e.g. "a/b.jpg" gives "b.jpg"; with no slash
        // lastIndexOf is -1, so the whole string is returned.
        return httpUrl.substring(httpUrl.lastIndexOf('/') + 1);
    }

    public String getMiniHttpUrl() {
        // A blank url gives "" rather than a bare "?type=mini".
        return SysUtils.IsNotBlank(httpUrl) ? httpUrl + "?type=mini" : "";
    }

    public String getMiniHttpUrlFileName() {
        return "mini_" + getHttpUrlFileName();
    }
}
