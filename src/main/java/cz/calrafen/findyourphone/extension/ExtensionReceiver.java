/*
 * Forwards every received broadcast unchanged, apart from its target class, to FYPExtensionService
 * by starting that service with it.
 */
package cz.calrafen.findyourphone.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 受信したインテントをExtensionServiceへ転送する
 */
public class ExtensionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		intent.setClass(context, FYPExtensionService.class);
		context.startService(intent);
	}
}
