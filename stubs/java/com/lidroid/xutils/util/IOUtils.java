// A stand-in for xUtils (com.lidroid.xutils) IOUtils: called members only.
package com.lidroid.xutils.util;

import java.io.Closeable;

public class IOUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
