package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

/**
 * Stand-in for the SmartConnect host's registration contract (Sony's SmartExtension SDK): the URI
 * of the connected devices, which the extension notifies when the connection changes.
 */
public class Registration {

    public static class Device {
        public static final Uri URI = Uri
                .parse("content://com.sonyericsson.extras.liveware.aef.registration/device");
    }
}
