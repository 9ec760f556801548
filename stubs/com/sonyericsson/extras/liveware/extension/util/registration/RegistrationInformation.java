package com.sonyericsson.extras.liveware.extension.util.registration;

/**
 * Stand-in for the SmartExtension SDK's registration: what ExtensionService answers the host's
 * registration request with.
 */
public abstract class RegistrationInformation {

    public abstract String getExtensionName();

    /** Whether the extension has a control for a screen of this size in pixels. */
    public abstract boolean isDisplaySizeSupported(int width, int height);
}
