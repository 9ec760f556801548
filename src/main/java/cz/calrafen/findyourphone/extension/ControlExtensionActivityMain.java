/*
 * Shows a watch screen that lists music tracks from MediaStore and sends play, stop and status
 * requests to MusicService through startService intents. onResume registers two broadcast
 * receivers, shows the layout and starts an asynchronous query on the handler that is given this
 * object; onQueryComplete then stores the songs, sets the list count and picks the starting
 * position. The host then asks for each row through onRequestListItem. MusicStatusReceiver keeps
 * the shared isPlaying flag in line with the service, and VolumeReceiver redraws the volume bar.
 * mLastKnowPosition is the shared cursor: play uses it, and onPause saves it into the intent for
 * the next start.
 */
package cz.calrafen.findyourphone.extension;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlView;
import com.sonyericsson.extras.liveware.extension.util.control.ControlViewGroup;

import cz.calrafen.findyourphone.R;
import cz.calrafen.findyourphone.core.MusicService;
import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.findyourphone.data.SettingsPreferences;
import cz.calrafen.findyourphone.data.SongData;
import cz.calrafen.findyourphone.extension.base.ControlManagerSmartWatch2;
import cz.calrafen.findyourphone.extension.base.ManagedControlExtension;
import cz.calrafen.findyourphone.view.util.ImageWorker;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ControlExtensionActivityMain extends ManagedControlExtension {

	/**
	 * Extra in this control's own intent: onPause writes the last position here and
	 * onQueryComplete reads it back, with 0 when it is absent.
	 */
	public static final String EXTRA_INITIAL_POSITION = "EXTRA_INITIAL_POSITION";

	/**
	 * Extra that picks the MediaStore volume to list; when it is missing, onResume falls back to
	 * TYPE_EXTERNAL.
	 */
	public static final String TYPE_KEY = "cz.calrafen.findyourphone.music.TYPE_SOURCE";

	/**
	 * These values are only compared with each other, so the only rule is that the two differ.
	 */
	public static final int TYPE_INTERNAL = 2000;
	public static final int TYPE_EXTERNAL = 2001;

	private static final int MENU_ITEM_0 = 0;
	private static final int MENU_ITEM_1 = 1;

	/**
	 * Indexed by menu item id; initializeMenu fills it on every resume, and the menu key shows it.
	 */
	private Bundle[] menuBundle = new Bundle[2];
	/**
	 * Index into mData of the chosen track; sendActionPlay sends that entry, and the status
	 * receiver refreshes that row.
	 */
	protected int mLastKnowPosition = 0;
	private ControlViewGroup mLayout = null;
	private int mType = TYPE_EXTERNAL;
	private IntentFilter mStatusFilter;
	private MusicStatusReceiver mStatusReceiver;
	/**
	 * Set only from status broadcasts; it decides between play and stop on a click and which
	 * button image a row gets.
	 */
	private boolean isPlaying;
	private IntentFilter mVolumeFilter;
	private VolumeReceiver mVolumeReceiver;

	/**
	 * Null until the first onQueryComplete, and replaced on each later query.
	 */
	private ArrayList<SongData> mData;

	private MusicQueryHandler mMusicQueryHandler;

	public ControlExtensionActivityMain(final Context context,
			final String hostAppPackageName,
			final ControlManagerSmartWatch2 controlManager, final Intent intent) {
		super(context, hostAppPackageName, controlManager, intent);
	}

	/**
	 * リストの項目選択時のイベント
	 */
	@Override
	public void onListItemSelected(final ControlListItem listItem) {

		super.onListItemSelected(listItem);
		// Records the position so that a later click plays this track rather than the previous
		// one.
		mLastKnowPosition = listItem.listItemPosition;

		// 選択時に一時停止やります
		sendActionStop();
	}

	/**
	 * リストタップ時のイベント
	 */
	@Override
	public void onListItemClick(final ControlListItem listItem, final int clickType, final int itemLayoutReference) {

		// Toggles from the last status the service reported, not from a local guess, so a click
		// after a missed broadcast can repeat the same action.
		if (!isPlaying) {
			sendActionPlay();
		} else {
			sendActionStop();
		}

	}

	/**
	 * オブジェクトクリック時のイベント
	 */
	@Override
	public void onObjectClick(final ControlObjectClickEvent event) {

		// -1 carries no layout reference; any other value goes to the parsed layout, which calls
		// the listeners set in setupClickables.
		if (event.getLayoutReference() != -1) {
			mLayout.onClick(event.getLayoutReference());
		}
	}

	/**
	 * メニュー選択時のイベント
	 */
	@Override
	public void onMenuItemSelected(final int menuItem) {
		// Item 0 restarts this control with the other storage type, for example EXTERNAL leads to
		// a new intent carrying TYPE_INTERNAL; its icon, set in initializeMenu, shows that target.
		if (menuItem == MENU_ITEM_0) {

			// SDカードの場合
			if (mType == TYPE_EXTERNAL) {
				final Intent intent = new Intent(mContext,
						ControlExtensionActivityMain.class);
				intent.putExtra(TYPE_KEY, TYPE_INTERNAL);
				mControlManager.startControl(intent);
			}
			// 端末内蔵ストレージの場合
			else if (mType == TYPE_INTERNAL) {
				final Intent intent = new Intent(mContext, ControlExtensionActivityMain.class);
				intent.putExtra(TYPE_KEY, TYPE_EXTERNAL);
				mControlManager.startControl(intent);
			}
		}
		// Item 1 leaves the track list and starts the light control.
		if (menuItem == MENU_ITEM_1) {
			final Intent intent = new Intent(mContext, ControlExtensionActivityLight.class);
			mControlManager.startControl(intent);
		}

	}

	/**
	 * メニューキーを離した時にメニューを表示する
	 */
	@Override
	public void onKey(final int action, final int keyCode, final long timeStamp) {
		// Only a release (action 1) of key code 8 opens the menu; presses and every other key are
		// ignored.
		if (action == 1) {
			switch (keyCode) {
			case 8:
				showMenu(menuBundle);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * クエリー完了時のイベント
	 */
	public void onQueryComplete(final int count, final ArrayList<SongData> data) {
		// データ更新
		mData = data;
		// 該当フォルダのアイテム数
		sendListCount(R.id.gallery_main_screen, count);

		// 前回アプリ終了時の位置を設定
		final int startPosition = getIntent().getIntExtra(EXTRA_INITIAL_POSITION, 0);
		// The saved position is applied first; a match with the stored custom song below overrides
		// it.
		mLastKnowPosition = startPosition;
		sendListPosition(R.id.gallery_main_screen, startPosition);

		// The paths are compared without regard to case and the first match wins; with no match,
		// the saved position stays.
		for (final SongData sd : mData) {
			if (sd.getPath().equalsIgnoreCase(SettingsPreferences.getInstance(mContext).getUrlCustomSong())) {
				final int position = mData.indexOf(sd);
				sendListPosition(R.id.gallery_main_screen, position);
				mLastKnowPosition = position;
				break;
			}
		}

		// Asks the service to report its state on the action the status receiver listens for, so
		// that isPlaying and the row buttons catch up once the list exists.
		sendRequestStatusMessageMusic();
	}

	/**
	 * AppのExtensionが起動された時
	 */
	@Override
	public void onResume() {

		// レシーバーへ登録
		registerStatusReceiver();
		// Each register call checks the receiver's isRegistered flag, so repeated resumes do not
		// register the same receiver twice.
		registerVolumeReceiver();

		showLayout(R.layout.extension_main_screen, null);

		// The handler is created once and reused on later resumes.
		if (mMusicQueryHandler == null) {
			mMusicQueryHandler = new MusicQueryHandler(
					mContext.getContentResolver(), this);
		}

		// インテントが空の場合はSDカードからの一覧読込み
		mType = getIntent().getIntExtra(TYPE_KEY, TYPE_EXTERNAL);

		// SDカードの場合
		if (mType == TYPE_EXTERNAL) {
			// External storage lists only entries flagged as music, while internal storage below
			// has no filter; both sort by title without regard to case.
			final String where = MediaStore.Audio.Media.IS_MUSIC + " > 0 ";
			final String order = MediaStore.Audio.Media.TITLE
					+ " COLLATE NOCASE";
			mMusicQueryHandler.startQuery(0, null,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where,
					null, order);
		}
		// 端末ストレージの場合
		else if (mType == TYPE_INTERNAL) {
			final String where = null;
			final String order = MediaStore.Audio.Media.TITLE
					+ " COLLATE NOCASE";
			mMusicQueryHandler.startQuery(0, null,
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, where,
					null, order);
		}

		final SettingsPreferences sp = SettingsPreferences.getInstance(mContext);
		// Draws the bar from the stored setting, since no volume broadcast may arrive before the
		// user changes it.
		sendImage(R.id.pb_volume, createVolumeBar(sp.getVolumeValueForSeekBar()));

		// setupClickables parses a fresh layout on each resume, so the listeners match the view
		// group that onObjectClick dispatches to.
		setupClickables(mContext);
		initializeMenu();
	}

	/**
	 * AppのExtensionが一時停止された時
	 */
	@Override
	public void onPause() {
		super.onPause();

		unregisterStatusReceiver();
		// Unregistering on pause pairs with registration in onResume; the flags make a second
		// pause harmless.
		unregisterVolumeReceiver();
		// 再起動用に位置を保持する
		getIntent().putExtra(EXTRA_INITIAL_POSITION, mLastKnowPosition);
	}

	/**
	 * ListView用のデータ受信時のイベント
	 */
	@Override
	public void onRequestListItem(final int layoutReference,
			final int listItemPosition) {

		// A -1 reference or position cannot be served, so nothing is sent.
		if ((layoutReference == -1) || (listItemPosition == -1) ) {
			return;
		}

		if (layoutReference == R.id.gallery_main_screen) {
			// The row is built with the current isPlaying so its button shows pause while a track
			// plays.
			final ControlListItem item = createControlListItem(listItemPosition, isPlaying);
			if (item!=null) {
				sendListItem(item);
			}
		}
	}

	/**
	 * メニューの初期化
	 */
	private void initializeMenu() {

		// The icon of item 0 shows the storage it switches to: the phone icon while the external
		// list is shown, and the SD icon otherwise.
		menuBundle[MENU_ITEM_0] = new Bundle();
		menuBundle[MENU_ITEM_0].putInt("menuItemId", MENU_ITEM_0);
		menuBundle[MENU_ITEM_0].putString("menuItemIcon",
				ExtensionUtils.getUriString(mContext, mType == TYPE_EXTERNAL ? R.drawable.menu_phone : R.drawable.menu_sd));

		menuBundle[MENU_ITEM_1] = new Bundle();
		menuBundle[MENU_ITEM_1].putInt("menuItemId", MENU_ITEM_1);
		menuBundle[MENU_ITEM_1].putString("menuItemIcon",
				ExtensionUtils.getUriString(mContext, R.drawable.menu_light));
	}

	/**
	 * 音量ボタンのクリック処理を設定
	 */
	@SuppressLint("InflateParams")
	private void setupClickables(final Context context) {

		// The layout is inflated here only to parse it into a ControlViewGroup for attaching click
		// handlers; the watch shows the copy sent by showLayout.
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.extension_main_screen, null);
		mLayout = parseLayout(layout);

		if (mLayout != null) {
			final SettingsPreferences sp = SettingsPreferences.getInstance(mContext);
			final ControlView volDown = mLayout.findViewById(R.id.btn_vol_down);
			volDown.setOnClickListener(new ControlView.OnClickListener() {

						@Override
						public void onClick() {
							// Steps down by 8 and clamps to 0..100, for example 5 - 8 = -3 becomes
							// 0; the bar is redrawn and the new value is stored.
							int vol = sp.getVolumeValueForSeekBar();
							vol -= 8;
							if (vol >= 100) {
								vol = 100;
							} else if (vol <= 0) {
								vol = 0;
							}
							updateVolume(vol);
							sp.setVolumeValue(vol);
						}
					});
			final ControlView volUp = mLayout.findViewById(R.id.btn_vol_up);
			volUp.setOnClickListener(new ControlView.OnClickListener() {

						@Override
						public void onClick() {
							// Steps up by 8 with the same clamp, for example 96 + 8 = 104 becomes
							// 100.
							int vol = sp.getVolumeValueForSeekBar();
							vol += 8;
							if (vol >= 100) {
								vol = 100;
							} else if (vol <= 0) {
								vol = 0;
							}
							updateVolume(vol);
							sp.setVolumeValue(vol);
						}
					});
		}
	}

	/**
	 * リストの項目を作成
	 */
	protected ControlListItem createControlListItem(final int position, final boolean isPlaying) {

		// The list index serves as both id and position.
		final ControlListItem item = new ControlListItem();
		item.layoutReference = R.id.gallery_main_screen;
		item.dataXmlLayout = R.layout.extension_item_gallery;
		item.listItemId = position;
		item.listItemPosition = position;

		final Bundle headerBundle = new Bundle();
		headerBundle.putInt("layout_reference", R.id.title);
		// Each bundle names a target view by layout_reference and carries its text or image bytes
		// under the key the host reads.
		headerBundle.putString("text_from extension", mData.get(position).getArtist());

		final Bundle bodyBundle = new Bundle();
		bodyBundle.putInt("layout_reference", R.id.body);
		bodyBundle.putString("text_from extension", mData.get(position).getTitle());

		// Both icons are decoded and PNG-encoded for every row, though only one is sent.
		final byte[] byteArrayPlay = createByteArrayFormResources(R.drawable.btn_play);
		final byte[] byteArrayPause = createByteArrayFormResources(R.drawable.btn_pause);

		final Bundle playBundle = new Bundle();
		playBundle.putInt("layout_reference", R.id.btn_play_pause);
		playBundle.putByteArray("data", (!isPlaying) ? byteArrayPlay : byteArrayPause);

		final Bundle imageBundle = new Bundle();
		imageBundle.putInt("layout_reference", R.id.img_artist_thumbnail);
		// Art comes only from the embedded picture; a file that cannot be opened, or a missing or
		// undecodable picture, falls back to the dummy image.
		final Bitmap bitmap = ImageWorker.readCover(mContext, mData.get(position).getPath());
		if (bitmap != null) {
			imageBundle.putByteArray("data", createByteArrayFormBitmap(createCircleImage(bitmap)));
		} else {
			imageBundle.putByteArray("data", createByteArrayFormBitmap(createDummyImage()));
		}

		// Order of the entries: artist text, title text, art, play or pause button.
		item.layoutData = new Bundle[4];
		item.layoutData[0] = headerBundle;
		item.layoutData[1] = bodyBundle;
		item.layoutData[2] = imageBundle;
		item.layoutData[3] = playBundle;

		return item;
	}

	/**
	 * Output has the gallery item size. The art is scaled to a rectHeight square and drawn into the
	 * square of the centred circle.
	 */
	private Bitmap createCircleImage(final Bitmap inputBitmap) {

		// Example with a 200 x 120 item: the art is scaled to 120 x 120, the circle has radius 60
		// at (100, 60), and the art lands in x 40..160.
		final int rectWidth = getResources().getDimensionPixelSize(R.dimen.gallery_item_width);
		final int rectHeight = getResources().getDimensionPixelSize(R.dimen.gallery_item_height);

		final Bitmap output = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
		final Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputBitmap, rectHeight, rectHeight, false);

		final Canvas canvasBitmap = new Canvas(output);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Rect rect = new Rect(0, 0, rectHeight, rectHeight);
		final Paint paintP = new Paint();
		paintP.setColor(getResources().getColor(R.color.bg_gray));
		paintP.setAlpha(153);

		// Clears to transparent, so that SRC_IN later keeps art only where the circle put pixels
		// and the corners stay empty.
		canvasBitmap.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242); // dark-gray
		canvasBitmap.drawCircle(rectWidth / 2, rectHeight / 2, rectHeight / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvasBitmap.drawBitmap(scaledBitmap, rect, new Rect((rectWidth - rectHeight) / 2, 0,
				(rectWidth + rectHeight) / 2, rectHeight), paint);

		// A grey wash at alpha 153 of 255 (60 %) covers the whole item, including the circle.
		canvasBitmap.drawRect(0f, 0f, rectWidth, rectHeight, paintP);

		return output;
	}

	/**
	 * Draws the same circle without art, using the default paint colour, under the same grey wash,
	 * so rows without a cover keep the layout.
	 */
	private Bitmap createDummyImage() {

		final int rectWidth = getResources().getDimensionPixelSize(R.dimen.gallery_item_width);
		final int rectHeight = getResources().getDimensionPixelSize(R.dimen.gallery_item_height);

		final Bitmap output = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvasBitmap = new Canvas(output);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Paint paintP = new Paint();
		paintP.setColor(getResources().getColor(R.color.bg_gray));
		paintP.setAlpha(153);

		canvasBitmap.drawCircle(rectWidth / 2, rectHeight / 2, rectHeight / 2, paint);

		canvasBitmap.drawRect(0f, 0f, rectWidth, rectHeight, paintP);

		return output;
	}

	/**
	 * Draws a 120 x 3 bar; the black part is 1.2 px per unit, so a progress of 50 fills 60 px over
	 * the white background.
	 */
	private Bitmap createVolumeBar(final int progress) {

		final int width = 120;
		final int height = 3;

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBg.setStyle(Paint.Style.FILL);
		paintBg.setColor(Color.WHITE);

		final Paint paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintProgress.setStyle(Paint.Style.FILL);
		paintProgress.setColor(Color.BLACK);

		final float progressWidth = (width / 100F) * progress;

		canvas.drawRect(0, 0, width, height, paintBg);
		canvas.drawRect(0, 0, progressWidth, height, paintProgress);

		return bitmap;
	}

	private byte[] createByteArrayFormResources(final int resId) {
		final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		return createByteArrayFormBitmap(bitmap);
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect.
	 */
	private byte[] createByteArrayFormBitmap(final Bitmap bitmap) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	private void sendRequestStatusMessageMusic() {
		final Intent i = new Intent(mContext, MusicService.class);
		i.setAction(Constants.ACTION_STATUS_MUSIC);
		mContext.startService(i);
	}

	private void sendActionPlay() {
		final Intent i = new Intent(mContext, MusicService.class);
		i.setAction(Constants.ACTION_MUSIC_PLAY);
		// Sends the track at mLastKnowPosition as a parcelable, so it needs onQueryComplete to
		// have filled mData.
		i.putExtra(Constants.KEY_MUSIC_TRACK_OBJECT, mData.get(mLastKnowPosition));
		mContext.startService(i);
	}

	private void sendActionStop() {
		final Intent i = new Intent(mContext, MusicService.class);
		i.setAction(Constants.ACTION_MUSIC_STOP);
		mContext.startService(i);
	}

	private void registerStatusReceiver() {
		if (mStatusFilter == null) {
			mStatusFilter = new IntentFilter();
			mStatusFilter.addAction(Constants.ACTION_STATUS_MUSIC);
		}

		if (mStatusReceiver == null) {
			mStatusReceiver = new MusicStatusReceiver();
		}

		// The flag guards both directions, because Android throws IllegalArgumentException when a
		// receiver that is not registered is unregistered.
		if (!mStatusReceiver.isRegistered) {
			mContext.registerReceiver(mStatusReceiver, mStatusFilter);
			mStatusReceiver.isRegistered = true;
		}
	}

	private void unregisterStatusReceiver() {
		if ((mStatusReceiver != null) && (mStatusReceiver.isRegistered)) {
			mContext.unregisterReceiver(mStatusReceiver);
			mStatusReceiver.isRegistered = false;
		}
	}

	private void registerVolumeReceiver() {
		if (mVolumeFilter == null) {
			mVolumeFilter = new IntentFilter();
			mVolumeFilter.addAction(Constants.ACTION_VOLUME);
		}
		if (mVolumeReceiver == null) {
			mVolumeReceiver = new VolumeReceiver();
		}
		if (!mVolumeReceiver.isRegistered) {
			mContext.registerReceiver(mVolumeReceiver, mVolumeFilter);
			mVolumeReceiver.isRegistered = true;
		}
	}

	private void unregisterVolumeReceiver() {
		if ((mVolumeReceiver != null) && (mVolumeReceiver.isRegistered)) {
			mContext.unregisterReceiver(mVolumeReceiver);
			mVolumeReceiver.isRegistered = false;
		}
	}

	/**
	 * Public entry that the volume buttons and VolumeReceiver share; it only redraws the bar and
	 * stores nothing.
	 */
	public void updateVolume(final int volume) {
		sendImage(R.id.pb_volume, createVolumeBar(volume));
	}

	private class MusicStatusReceiver extends BroadcastReceiver {

		boolean isRegistered;

		/*
		 * (非 Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(Constants.ACTION_STATUS_MUSIC)) {
				final SongData sd = intent.getParcelableExtra(Constants.KEY_MUSIC_TRACK_OBJECT);
				// A broadcast without a track counts as stopped. With a track, the list scrolls to
				// the matching path, but mLastKnowPosition stays as it was.
				if (sd != null) {
					isPlaying = sd.isPlaying();
					for (final SongData s : mData) {
						if (s.getPath().equalsIgnoreCase(sd.getPath())) {
							sendListPosition(R.id.gallery_main_screen, mData.indexOf(s));
							break;
						}
					}
				} else {
					isPlaying = false;
				}
				// Re-sends the row at mLastKnowPosition so its button reflects the new isPlaying.
				onRequestListItem(R.id.gallery_main_screen, mLastKnowPosition);
			}
		}

	}

	private class VolumeReceiver extends BroadcastReceiver {

		boolean isRegistered;

		/*
		 * (非 Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(Constants.ACTION_VOLUME)) {
				// A broadcast without the value draws an empty bar, because the default is 0.
				updateVolume(intent.getIntExtra(Constants.VOLUME_VALUE, 0));
			}
		}

	}
}
