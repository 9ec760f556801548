package com.sonyericsson.extras.liveware.extension.util.control;

/**
 * Stand-in for the SmartExtension SDK's click event: the id of the clicked view, -1 for none.
 */
public class ControlObjectClickEvent {

    private final int mLayoutReference;

    public ControlObjectClickEvent(int layoutReference) {
        mLayoutReference = layoutReference;
    }

    public int getLayoutReference() {
        return mLayoutReference;
    }
}
