package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Stand-in for the SmartExtension SDK's helpers: the URI by which the host reads a resource of the
 * extension.
 */
public class ExtensionUtils {

    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
                + resourceId;
    }
}
