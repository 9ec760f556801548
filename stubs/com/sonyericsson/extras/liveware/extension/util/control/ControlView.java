package com.sonyericsson.extras.liveware.extension.util.control;

/**
 * Stand-in for the SmartExtension SDK's view on the watch: an id and its click listener.
 */
public class ControlView {

    public interface OnClickListener {
        void onClick();
    }

    final int mId;

    private OnClickListener mOnClickListener;

    public ControlView(int id) {
        mId = id;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    void onClick() {
        if (mOnClickListener != null) {
            mOnClickListener.onClick();
        }
    }
}
