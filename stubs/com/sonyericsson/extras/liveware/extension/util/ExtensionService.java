package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.HashMap;

/**
 * Stand-in for the SmartExtension SDK's service and the SmartConnect host's side of it. The host's
 * events arrive as intents with an action "smartconnect.host.EVENT" and the host's package in
 * "aha_package_name": a registration request is answered with a REGISTER broadcast to the host, a
 * connection change calls onConnectionChanged, and the control events become the callbacks of the
 * control started for that host.
 */
public abstract class ExtensionService extends Service {

    static final String HOST_EVENT = "smartconnect.host.";

    private final String mExtensionKey;

    private final HashMap<String, ControlExtension> mStartedControls = new HashMap<String, ControlExtension>();

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    /** False lets the system drop the service once an event has been handled. */
    protected boolean keepRunningWhenConnected() {
        return true;
    }

    protected void onConnectionChanged(boolean connected) {
    }

    /** Called by ControlExtension.start: the host's events go to this control from now on. */
    public void onControlStarted(String hostAppPackageName, ControlExtension control) {
        mStartedControls.put(hostAppPackageName, control);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.startsWith(HOST_EVENT)) {
            String host = intent.getStringExtra("aha_package_name");
            String event = action.substring(HOST_EVENT.length());
            if (event.equals("REGISTRATION_REQUEST")) {
                RegistrationInformation information = getRegistrationInformation();
                Intent reply = new Intent(ControlExtension.TO_HOST + "REGISTER").setPackage(host);
                reply.putExtra("extension_key", mExtensionKey);
                reply.putExtra("name", information.getExtensionName());
                reply.putExtra("control", information.isDisplaySizeSupported(
                        intent.getIntExtra("width", 0), intent.getIntExtra("height", 0)));
                sendBroadcast(reply);
            } else if (event.equals("CONNECTION_CHANGED")) {
                onConnectionChanged(intent.getBooleanExtra("connected", false));
            } else if (mStartedControls.containsKey(host)) {
                mStartedControls.get(host).onHostEvent(event, intent);
            }
        }
        return keepRunningWhenConnected() ? START_STICKY : START_NOT_STICKY;
    }
}
