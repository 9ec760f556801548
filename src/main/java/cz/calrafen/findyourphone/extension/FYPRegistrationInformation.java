package cz.calrafen.findyourphone.extension;

import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import cz.calrafen.findyourphone.R;

/**
 * The extension's registration with the host: its name, and a control for the watch's screen.
 */
public class FYPRegistrationInformation extends RegistrationInformation {

	private Context mContext;

	public FYPRegistrationInformation(final Context context) {
		mContext = context;
	}

	@Override
	public String getExtensionName() {
		return mContext.getString(R.string.app_name);
	}

	@Override
	public boolean isDisplaySizeSupported(final int width, final int height) {
		// The control's layouts are made for the watch's screen, the size of one gallery item.
		return width == mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_width)
				&& height == mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_height);
	}
}
