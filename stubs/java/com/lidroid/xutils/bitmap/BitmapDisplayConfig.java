// Stand-in for xUtils 2.x (com.lidroid.xutils): BitmapDisplayConfig, called members only.
package com.lidroid.xutils.bitmap;

/** Display settings handed to load callbacks; the app only passes it through. */
public class BitmapDisplayConfig {
}
