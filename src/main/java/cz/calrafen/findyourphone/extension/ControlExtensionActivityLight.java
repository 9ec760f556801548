/*
 * Runs a watch screen with one button that toggles a light and a two-item menu that opens the file
 * browser screen for phone or SD card storage. On resume, it shows the layout, wires the button,
 * builds the menu bundles and registers a broadcast receiver. The button does not change state
 * itself; it asks MusicService to switch the light, and only broadcasts carrying the on or off
 * action update isLightOn and the button image. On pause, the receiver is unregistered before the
 * base class pauses, so no broadcast reaches this screen while it is hidden.
 */
package cz.calrafen.findyourphone.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlView;
import com.sonyericsson.extras.liveware.extension.util.control.ControlViewGroup;

import cz.calrafen.findyourphone.R;
import cz.calrafen.findyourphone.core.MusicService;
import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.findyourphone.extension.base.ControlManagerSmartWatch2;
import cz.calrafen.findyourphone.extension.base.ManagedControlExtension;

public class ControlExtensionActivityLight extends ManagedControlExtension {

	private static final int MENU_ITEM_0 = 0;
	private static final int MENU_ITEM_1 = 1;
	
    private ControlViewGroup mLayout = null;
	
	/**
	 * Starts false, so the first click sends the on action; it changes only when a matching
	 * broadcast arrives, so repeated clicks before then send the same action again.
	 */
	private boolean isLightOn;
	
	private LightStatusReceiver mStatusReceiver;
	private IntentFilter mLightFilter;
	
	/**
	 * Indexed by the menu item ids, so slot 0 is the phone entry and slot 1 the SD card entry, in
	 * that order on the watch.
	 */
	private Bundle[] menuBundle = new Bundle[2];
	
	public ControlExtensionActivityLight(final Context context, final String hostAppPackageName,
			final ControlManagerSmartWatch2 controlManager, final Intent intent) {
		super(context, hostAppPackageName, controlManager, intent);
	}
	
	@Override
	public void onResume() {
		showLayout(R.layout.extendsion_light, null);
		
		setupClickables(mContext);
		initializeMenu();
		
		registerStatusReceiver();
	}
	
	@Override
	public void onPause() {
		unregisterStatusReceiver();
		
		super.onPause();
	}
	
    @Override
    public void onObjectClick(final ControlObjectClickEvent event) {
        // Only clicks that carry a layout reference other than -1 are passed to the parsed layout,
        // which runs the listener of the view with that reference.
        if (event.getLayoutReference() != -1) {
            mLayout.onClick(event.getLayoutReference());
        }
    }
    
    @Override
    public void onMenuItemSelected(int menuItem) {
    	// Both items start the same main control and differ only in the type extra, internal for
    	// item 0 and external for item 1.
    	if (menuItem == MENU_ITEM_0) {
    		Intent openPhone = new Intent(mContext, ControlExtensionActivityMain.class);
    		openPhone.putExtra(ControlExtensionActivityMain.TYPE_KEY, ControlExtensionActivityMain.TYPE_INTERNAL);
    		mControlManager.startControl(openPhone);
    	}

    	if (menuItem == MENU_ITEM_1) {
    		Intent openSDCard = new Intent(mContext, ControlExtensionActivityMain.class);
    		openSDCard.putExtra(ControlExtensionActivityMain.TYPE_KEY, ControlExtensionActivityMain.TYPE_EXTERNAL);
    		mControlManager.startControl(openSDCard);
    	}
    }
    
    @Override
    public void onKey(final int action, final int keyCode, final long timeStamp) {
    	// key release of the options key opens the menu
    	if (action == 1 && keyCode == 8) {
    		showMenu(menuBundle);
    	}
    }
    
    /**
     * Runs on every resume and replaces both bundles each time.
     */
    private void initializeMenu() {
    	menuBundle[MENU_ITEM_0] = new Bundle();
    	menuBundle[MENU_ITEM_0].putInt("menuItemId", MENU_ITEM_0);
    	menuBundle[MENU_ITEM_0].putString("menuItemIcon",
    			ExtensionUtils.getUriString(mContext, R.drawable.menu_phone));

    	menuBundle[MENU_ITEM_1] = new Bundle();
    	menuBundle[MENU_ITEM_1].putInt("menuItemId", MENU_ITEM_1);
    	menuBundle[MENU_ITEM_1].putString("menuItemIcon",
    			ExtensionUtils.getUriString(mContext, R.drawable.menu_sd));
    }
	
	/**
	 * Inflates a local copy of the same layout that onResume sent to the watch, only so
	 * parseLayout can map view ids to clickable objects; the watch display is not changed here.
	 */
	private void setupClickables(Context mContext) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.extendsion_light, null);
        mLayout = parseLayout(layoutView);
        if (mLayout != null) {
	        ControlView btnLight = mLayout.findViewById(R.id.btn_light);
	        btnLight.setOnClickListener(new ControlView.OnClickListener() {
	            @Override
	            public void onClick() {
	            	// The choice depends on the last broadcast state: if an on broadcast was
	            	// received, the click sends the off action, otherwise the on action.
	            	if (isLightOn) {
	            		sendActionLightOff();
	            	} else {
	            		sendActionLightOn();
	            	}
	            }
	        });
        }
	}
	
	private void sendActionLightOn() {
		Intent i = new Intent(mContext, MusicService.class);
		i.setAction(Constants.ACTION_LIGHT_ON);
		mContext.startService(i);
	}
	
	private void sendActionLightOff() {
		Intent i = new Intent(mContext, MusicService.class);
		i.setAction(Constants.ACTION_LIGHT_OFF);
		mContext.startService(i);
	}
	
	private void registerStatusReceiver() {
		// The filter and receiver are built once and reused across resume and pause cycles.
		if (mLightFilter == null) {
			mLightFilter =  new IntentFilter();
			mLightFilter.addAction(Constants.ACTION_LIGHT_ON);
			mLightFilter.addAction(Constants.ACTION_LIGHT_OFF);
		}
		if (mStatusReceiver == null) {
			mStatusReceiver = new LightStatusReceiver();
		}
		// The flag keeps repeated resumes from registering twice; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, which the check at
		// unregister avoids.
		if (!mStatusReceiver.isRegistered) {
			mContext.registerReceiver(mStatusReceiver, mLightFilter);
			mStatusReceiver.isRegistered = true;
		}
	}
	
	private void unregisterStatusReceiver() {
		if (mStatusReceiver != null) {
			if (mStatusReceiver.isRegistered) {
				mContext.unregisterReceiver(mStatusReceiver);
				mStatusReceiver.isRegistered = false;
			}
		}
	}
	
	private class LightStatusReceiver extends BroadcastReceiver {
		
		/**
		 * Read and written only by the outer class around registerReceiver and unregisterReceiver
		 * calls, mirroring whether this instance is currently registered.
		 */
		boolean isRegistered = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// Each branch sets the shared flag first and then sends only the matching image to the
			// button, so the watch image and isLightOn stay in step.
			if (action.equals(Constants.ACTION_LIGHT_ON)) {
				isLightOn = true;
				sendImage(R.id.btn_light, R.drawable.light_on);
			}
			if (action.equals(Constants.ACTION_LIGHT_OFF)) {
				isLightOn = false;
				sendImage(R.id.btn_light, R.drawable.light_off);
			}		

		}
	}
}
