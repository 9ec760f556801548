/*
 * Gives a watch extension its screen control through broadcasts. start registers the control with
 * an ExtensionService context, if that is what the context is, and then every output method sends
 * one broadcast to the host's package: its action is TO_HOST plus a call name, and its extras
 * carry the arguments. onHostEvent maps an event name and the intent's extras to the callbacks,
 * which do nothing unless a subclass overrides them, and it ignores unknown event names.
 * parseLayout collects the ids found anywhere in a view tree so that ControlViewGroup.onClick can
 * run that view's listener.
 */
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the SmartExtension SDK's control and the watch's screen behind it. Each output call
 * sends one broadcast "smartconnect.extension.CALL" to the host's package with its arguments;
 * onHostEvent turns the host's events into the callbacks below.
 */
public abstract class ControlExtension {

    public static final String TO_HOST = "smartconnect.extension.";

    protected final Context mContext;

    protected final String mHostAppPackageName;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    /** Asks the host to start this control, whose events then come here. */
    public void start() {
        if (mContext instanceof ExtensionService) {
            ((ExtensionService) mContext).onControlStarted(mHostAppPackageName, this);
        }
        send(new Intent(), "START_REQUEST");
    }

    public void onHostEvent(String event, Intent intent) {
        int layoutReference = intent.getIntExtra("layout_reference", -1);
        int position = intent.getIntExtra("list_item_position", -1);
        ControlListItem item = new ControlListItem();
        item.layoutReference = layoutReference;
        item.listItemPosition = position;
        item.listItemId = position;
        if (event.equals("CONTROL_START")) {
            onStart();
        } else if (event.equals("CONTROL_RESUME")) {
            onResume();
        } else if (event.equals("CONTROL_PAUSE")) {
            onPause();
        } else if (event.equals("CONTROL_KEY")) {
            onKey(intent.getIntExtra("key_action", 0), intent.getIntExtra("key_code", 0),
                    intent.getLongExtra("timestamp", 0));
        } else if (event.equals("CONTROL_OBJECT_CLICK")) {
            onObjectClick(new ControlObjectClickEvent(layoutReference));
        } else if (event.equals("CONTROL_LIST_REQUEST_ITEM")) {
            onRequestListItem(layoutReference, position);
        } else if (event.equals("CONTROL_LIST_ITEM_SELECTED")) {
            onListItemSelected(item);
        } else if (event.equals("CONTROL_LIST_ITEM_CLICK")) {
            onListItemClick(item, intent.getIntExtra("click_type", 0),
                    intent.getIntExtra("item_layout_reference", -1));
        } else if (event.equals("CONTROL_MENU_ITEM_SELECTED")) {
            onMenuItemSelected(intent.getIntExtra("menu_item_id", -1));
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onKey(int action, int keyCode, long timeStamp) {
    }

    public void onObjectClick(ControlObjectClickEvent event) {
    }

    public void onRequestListItem(int layoutReference, int listItemPosition) {
    }

    public void onListItemSelected(ControlListItem listItem) {
    }

    public void onListItemClick(ControlListItem listItem, int clickType, int itemLayoutReference) {
    }

    public void onMenuItemSelected(int menuItem) {
    }

    protected Resources getResources() {
        return mContext.getResources();
    }

    protected void showLayout(int layoutId, Bundle[] layoutData) {
        send(new Intent().putExtra("layout_id", layoutId).putExtra("layout_data", layoutData),
                "SHOW_LAYOUT");
    }

    protected void sendImage(int layoutReference, int resourceId) {
        send(new Intent().putExtra("layout_reference", layoutReference).putExtra("image_uri",
                ExtensionUtils.getUriString(mContext, resourceId)), "SEND_IMAGE");
    }

    protected void sendImage(int layoutReference, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        send(new Intent().putExtra("layout_reference", layoutReference)
                .putExtra("data", stream.toByteArray()), "SEND_IMAGE");
    }

    protected void sendListCount(int layoutReference, int count) {
        send(new Intent().putExtra("layout_reference", layoutReference).putExtra("count", count),
                "LIST_COUNT");
    }

    protected void sendListItem(ControlListItem item) {
        send(new Intent().putExtra("layout_reference", item.layoutReference)
                .putExtra("data_xml_layout", item.dataXmlLayout)
                .putExtra("list_item_id", item.listItemId)
                .putExtra("list_item_position", item.listItemPosition)
                .putExtra("layout_data", item.layoutData), "LIST_ITEM");
    }

    protected void sendListPosition(int layoutReference, int position) {
        send(new Intent().putExtra("layout_reference", layoutReference)
                .putExtra("list_item_position", position), "LIST_POSITION");
    }

    protected void showMenu(Bundle[] menuItems) {
        send(new Intent().putExtra("menu_items", menuItems), "SHOW_MENU");
    }

    /** The views of the layout that have ids, so that a click event can find its view. */
    protected ControlViewGroup parseLayout(View layout) {
        ControlViewGroup group = new ControlViewGroup();
        addViews(group, layout);
        return group;
    }

    private void addViews(ControlViewGroup group, View view) {
        if (view.getId() != View.NO_ID) {
            group.addView(new ControlView(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addViews(group, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void send(Intent intent, String call) {
        intent.setAction(TO_HOST + call).setPackage(mHostAppPackageName);
        mContext.sendBroadcast(intent);
    }
}
