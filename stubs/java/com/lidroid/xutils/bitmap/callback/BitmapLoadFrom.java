// Stand-in for xUtils 2.x (com.lidroid.xutils): BitmapLoadFrom, called members only.
package com.lidroid.xutils.bitmap.callback;

/** Where a displayed bitmap came from. */
public enum BitmapLoadFrom {
    MEMORY_CACHE, DISK_CACHE, URI
}
