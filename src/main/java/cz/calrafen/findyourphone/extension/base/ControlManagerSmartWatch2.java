/*
 * Keeps one active ManagedControlExtension per host and forwards each lifecycle, key, touch, list
 * and menu callback it overrides to that control. The song list, ControlExtensionActivityMain, is
 * shown first. startControl swaps in another control, found by reflection from the intent's
 * component class name. It pauses the old control before the swap and resumes the new one after,
 * so events reach only the current control.
 */
package cz.calrafen.findyourphone.extension.base;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;

import cz.calrafen.findyourphone.extension.ControlExtensionActivityMain;

/**
 * The control of one host: it shows one ManagedControlExtension at a time, the song list first,
 * and hands the host's events to it.
 */
public class ControlManagerSmartWatch2 extends ControlExtension {

	/**
	 * Set in the constructor and replaced only by startControl.
	 */
	private ManagedControlExtension mCurrentControl;

	public ControlManagerSmartWatch2(final Context context, final String hostAppPackageName) {
		super(context, hostAppPackageName);
		// Passes this manager and an intent naming the class: the same four arguments that
		// startControl hands to the reflected constructor.
		mCurrentControl = new ControlExtensionActivityMain(context, hostAppPackageName, this,
				new Intent(context, ControlExtensionActivityMain.class));
	}

	/**
	 * Pauses the shown control, then makes the control class the intent names, with that intent,
	 * and resumes it.
	 */
	public void startControl(final Intent intent) {
		mCurrentControl.onPause();
		try {
			// The named class must extend ManagedControlExtension and have a public constructor
			// taking (Context, String, ControlManagerSmartWatch2, Intent). Otherwise a reflection
			// exception or a ClassCastException results. intent.getComponent() must be set, as it
			// is by new Intent(context, SomeControl.class).
			mCurrentControl = (ManagedControlExtension) Class
					.forName(intent.getComponent().getClassName())
					.getConstructor(Context.class, String.class, ControlManagerSmartWatch2.class,
							Intent.class)
					.newInstance(mContext, mHostAppPackageName, this, intent);
		} catch (ReflectiveOperationException e) {
			// Reflection failures surface as IllegalArgumentException. The field then keeps the
			// old control, which was already paused above.
			throw new IllegalArgumentException(e);
		}
		// The new control is resumed right away, whatever state the host is in.
		mCurrentControl.onResume();
	}

	@Override
	public void onResume() {
		mCurrentControl.onResume();
	}

	@Override
	public void onPause() {
		mCurrentControl.onPause();
	}

	@Override
	public void onKey(final int action, final int keyCode, final long timeStamp) {
		mCurrentControl.onKey(action, keyCode, timeStamp);
	}

	@Override
	public void onObjectClick(final ControlObjectClickEvent event) {
		mCurrentControl.onObjectClick(event);
	}

	@Override
	public void onRequestListItem(final int layoutReference, final int listItemPosition) {
		mCurrentControl.onRequestListItem(layoutReference, listItemPosition);
	}

	@Override
	public void onListItemSelected(final ControlListItem listItem) {
		mCurrentControl.onListItemSelected(listItem);
	}

	@Override
	public void onListItemClick(final ControlListItem listItem, final int clickType,
			final int itemLayoutReference) {
		mCurrentControl.onListItemClick(listItem, clickType, itemLayoutReference);
	}

	@Override
	public void onMenuItemSelected(final int menuItem) {
		mCurrentControl.onMenuItemSelected(menuItem);
	}
}
