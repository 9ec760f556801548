/*
 * Base for the controls that ControlManagerSmartWatch2 switches between. It keeps the manager, so
 * a control can call startControl to replace itself. It also keeps the intent the control was made
 * with, readable through getIntent.
 */
package cz.calrafen.findyourphone.extension.base;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

/**
 * A control shown by ControlManagerSmartWatch2, made with the intent that names it.
 */
public abstract class ManagedControlExtension extends ControlExtension {

	protected ControlManagerSmartWatch2 mControlManager;

	private Intent mIntent;

	public ManagedControlExtension(final Context context, final String hostAppPackageName,
			final ControlManagerSmartWatch2 controlManager, final Intent intent) {
		super(context, hostAppPackageName);
		mControlManager = controlManager;
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
