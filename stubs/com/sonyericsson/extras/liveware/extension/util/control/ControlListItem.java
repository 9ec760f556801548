package com.sonyericsson.extras.liveware.extension.util.control;

import android.os.Bundle;

/**
 * Stand-in for the SmartExtension SDK's list item: what the host shows at a position of a list.
 */
public class ControlListItem {
    public int layoutReference;
    public int dataXmlLayout;
    public int listItemId;
    public int listItemPosition;
    public Bundle[] layoutData;
}
