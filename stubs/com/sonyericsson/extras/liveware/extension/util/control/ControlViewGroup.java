package com.sonyericsson.extras.liveware.extension.util.control;

import java.util.ArrayList;

/**
 * Stand-in for the SmartExtension SDK's parsed layout: the views with ids, whose listeners a click
 * on the watch runs.
 */
public class ControlViewGroup {

    private final ArrayList<ControlView> mViews = new ArrayList<ControlView>();

    void addView(ControlView view) {
        mViews.add(view);
    }

    public ControlView findViewById(int id) {
        for (ControlView view : mViews) {
            if (view.mId == id) {
                return view;
            }
        }
        return null;
    }

    public void onClick(int id) {
        ControlView view = findViewById(id);
        if (view != null) {
            view.onClick();
        }
    }
}
