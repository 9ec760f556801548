package cz.calrafen.findyourphone.extension;

import android.content.Intent;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import cz.calrafen.findyourphone.extension.base.ControlManagerSmartWatch2;

import java.util.HashMap;

/**
 * FYP用のExtensionService
 */
public class FYPExtensionService extends ExtensionService {
	/**
	 * KEY
	 */
	public static final String EXTENSION_KEY = "cz.calrafen.findyourphone.extension.key";
	/**
	 * Controlの管理用マップ
	 */
	private HashMap<String, ControlExtension> mControls = new HashMap<String, ControlExtension>();

	/**
	 * Constructor
	 */
	public FYPExtensionService() {
		super(EXTENSION_KEY);
	}

	/**
	 * Informationの取得メソッド
	 */
	@Override
	protected RegistrationInformation getRegistrationInformation() {
		return new FYPRegistrationInformation(this);
	}

	/**
	 * 接続待機するかの判断メソッド
	 */
	@Override
	protected boolean keepRunningWhenConnected() {
		// The service is not kept running merely because a host is connected.
		return false;
	}

	/**
	 * HostAppからのControl作成開始メソッド
	 */
	@Override
	public ControlExtension createControlExtension(final String hostAppPackageName) {
		return new ControlManagerSmartWatch2(this, hostAppPackageName);
	}

	/**
	 * 起動時に受信したExtensionデータを処理する
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The base class handles the intent first; then a control for the sending host is created
		// if none exists yet.
		final int retVal = super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			handleExtensionData(intent);
		}
		return retVal;
	}

	/**
	 * ホストアプリ用のControlが未作成なら作成して開始する
	 */
	private void handleExtensionData(final Intent intent) {
		final String hostAppPackageName = intent.getStringExtra("aha_package_name");
		// One control per host package, created and started only on its first intent and reused
		// afterwards. An intent without the package extra names no host and starts no control.
		ControlExtension control = mControls.get(hostAppPackageName);
		if (control == null && hostAppPackageName != null) {
			control = createControlExtension(hostAppPackageName);
			mControls.put(hostAppPackageName, control);
			control.start();
		}
	}

	/**
	 * Pauses the controls on destroy, so that none keeps its receivers registered.
	 */
	@Override
	public void onDestroy() {
		for (final ControlExtension control : mControls.values()) {
			control.onPause();
		}
		super.onDestroy();
	}

	/**
	 * 接続状態の変化をDevice URIへ通知する
	 */
	@Override
	protected void onConnectionChanged(final boolean connected) {
		super.onConnectionChanged(connected);
		// Observers of the device URI are notified after every connection change.
		getContentResolver().notifyChange(Registration.Device.URI, null);
	}

}
