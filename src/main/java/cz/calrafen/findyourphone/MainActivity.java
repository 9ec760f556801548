/*
 * Hosts FragmentMain and a volume control built on a 0–100 seek bar. Each bar change is written to
 * SettingsPreferences, and when the stored volume differs from the last one sent it is broadcast
 * as ACTION_VOLUME. The hardware volume keys move the bar by 5 instead of the system volume, and
 * changes to the stored volume preference move the bar as well. A volume box, toggled by the
 * btn_volume click, is placed beside the button and scales open or shut. A touch that starts
 * outside both the box and the button closes it.
 */
package cz.calrafen.findyourphone;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.findyourphone.data.SettingsPreferences;
import cz.calrafen.findyourphone.fragment.FragmentMain;
import cz.calrafen.findyourphone.impl.OnButtonClickListener;

public class MainActivity extends ActionBarActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		OnButtonClickListener {

	/**
	 * The scale animators are created in setObjectAnimator on the first click of the volume button
	 * and stay bound to the volume box.
	 */
	private ObjectAnimator objectAnimatorScaleIn;
	private ObjectAnimator objectAnimatorScaleOut;

	/**
	 * The fade animators exist only on Jelly Bean and newer, the same versions on which the touch
	 * listener that uses them is installed.
	 */
	private ObjectAnimator objectAnimatorFadeOut;
	private ObjectAnimator objectAnimatorFadeIn;

	/**
	 * hit and hitBtn record whether the last ACTION_DOWN landed in the volume box or the volume
	 * button; ACTION_UP reads them.
	 */
	private boolean hit = false;
	private boolean hitBtn = false;
	/**
	 * The last clicked volume button; it stays null until the first click, and until then hitBtn
	 * is not updated.
	 */
	private View btn = null;
	/**
	 * The last volume broadcast. It starts at 0, so the first progress change that stores a
	 * nonzero volume is broadcast.
	 */
	private int prevVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		// Registered here and removed in onDestroy, so the listener lives as long as the activity.
		SettingsPreferences.getInstance(this).getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_main);
		initSeekBar();

		// On recreation the fragment manager restores the existing fragment, so it is added only
		// on first creation to avoid a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, new FragmentMain(),
							FragmentMain.class.getSimpleName()).commit();
		}

	}

	@Override
	protected void onDestroy() {
		SettingsPreferences.getInstance(this).getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// The volume keys are consumed by returning true, so only the seek bar changes: at
		// progress 50, volume up gives 55.
		switch (keycode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			changeVolumeBy(5);
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			changeVolumeBy(-5);
			return true;

		default:
			return super.onKeyDown(keycode, e);
		}
	}

	private void initSeekBar() {
		final TextView popUpText = (TextView) findViewById(R.id.seekbarpopup);
		// Below Jelly Bean the popup is hidden, and no fade animators or touch listener are set
		// up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			popUpText.setVisibility(View.GONE);
		} else {
			// A zero-length animation sets alpha to 0, so the popup starts unseen even though it
			// is VISIBLE.
			ObjectAnimator.ofFloat(popUpText, "alpha", 0, 0).setDuration(0)
					.start();
			popUpText.setVisibility(View.VISIBLE);

			objectAnimatorFadeIn = ObjectAnimator.ofFloat(popUpText, "alpha",
					0, 1);
			objectAnimatorFadeIn.setDuration(200);

			objectAnimatorFadeOut = ObjectAnimator.ofFloat(popUpText, "alpha",
					1, 0);
			objectAnimatorFadeOut.setDuration(200);
		}

		final SettingsPreferences sp = SettingsPreferences.getInstance(this);

		SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_volume);
		// The initial progress is set before the listener is attached, so it neither stores nor
		// broadcasts anything.
		seekBar.setMax(100);
		seekBar.setProgress(SettingsPreferences.getInstance(this)
				.getVolumeValueForSeekBar());

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@SuppressLint("NewApi")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Every progress change is stored, whether or not it comes from the user,
				// including key presses and preference callbacks.
				sp.setVolumeValue(progress);
				int currentVolume = sp.getVolumeValue();

				// The broadcast is sent only when the stored value read back differs from the last
				// value sent, so repeated events with the same stored volume send nothing.
				if (prevVolume != currentVolume) {
					prevVolume = currentVolume;
					Intent i = new Intent();
					i.setAction(Constants.ACTION_VOLUME);
					i.putExtra(Constants.VOLUME_VALUE, sp
							.getVolumeValueForSeekBar());
					sendBroadcast(i);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					popUpText.setText(String.valueOf(currentVolume));
					Rect bounds = seekBar.getThumb().getBounds();
					// The popup follows the thumb's left edge, with its y fixed at 4.
					popUpText.setX(bounds.left);
					popUpText.setY(4);
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			seekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Down cuts any fade-out short and fades the popup in, and up does the
					// reverse, so the value shows only while the thumb is held.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						objectAnimatorFadeOut.end();
						objectAnimatorFadeIn.start();
						break;
					case MotionEvent.ACTION_UP:
						objectAnimatorFadeIn.end();
						objectAnimatorFadeOut.start();
						break;
					}
					// we don't consume the touch event
					return false;
				}
			});
		}
	}

	/**
	 * SeekBar clamps the sum to 0–100, so 98 + 5 gives 100. The resulting progress change runs the
	 * listener, which stores and broadcasts the new value.
	 */
	public void changeVolumeBy(int change) {
		SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_volume);
		int currentProgress = seekBar.getProgress();
		seekBar.setProgress(change + currentProgress);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only a change of the stored volume moves the seek bar.
		if (!SettingsPreferences.KEY_VOLUME_VALUE.equals(key)) {
			return;
		}
		// The value is read straight from the changed preferences, defaulting to 0, and moving the
		// bar passes it back through onProgressChanged.
		int volume = sharedPreferences.getInt(SettingsPreferences.KEY_VOLUME_VALUE, 0);
		SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_volume);
		seekBar.setProgress(volume);
	}

	private void showVolumeBox(View view) {
		boolean isVisible = true;
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = location[0];
		float y = location[1];

		TypedArray styledAttributes = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		// The theme's action bar height is resolved to pixels, falling back to 0 when it is not
		// set.
		int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();

		int marginLeft = getResources().getDimensionPixelOffset(
				R.dimen.volume_margin_left);

		RelativeLayout volumeBox = (RelativeLayout) findViewById(R.id.volume_box);
		// The box is placed to the right of the button and above it. With the button at y 300, an
		// action bar of 56, a box height of 100 and a margin of 8, y = 300 - 56 - 100 + 8 = 152.
		volumeBox.setX(x + view.getWidth() + marginLeft);
		volumeBox.setY(y - mActionBarSize - volumeBox.getHeight() + marginLeft);

		setObjectAnimator(volumeBox);

		// This acts as a toggle: a visible box scales out and is hidden at the end, while a hidden
		// one scales in and is shown at the start.
		isVisible = volumeBox.getVisibility() == View.VISIBLE;

		if (isVisible) {
			objectAnimatorScaleOut.start();
		} else {
			objectAnimatorScaleIn.start();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_volume:
			btn = v;
			showVolumeBox(v);
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Raw coordinates are screen coordinates, which match the getLocationOnScreen positions
		// used in hitView.
		int eY = (int) ev.getRawY();
		int eX = (int) ev.getRawX();
		final int action = ev.getActionMasked();
		RelativeLayout volumeBox = (RelativeLayout) findViewById(R.id.volume_box);
		switch (action) {
		// A tap on the button is excluded from the close-on-outside rule, so onClick's toggle
		// alone decides what happens to the box.
		case MotionEvent.ACTION_DOWN:
			hit = hitView(volumeBox, eX, eY);
			if (btn != null) {
				hitBtn = hitView(btn, eX, eY);
			}

			break;
		case MotionEvent.ACTION_UP:
			if (!hit && !hitBtn && volumeBox.getVisibility() == View.VISIBLE) {
				objectAnimatorScaleOut.start();
			}
			break;
		}
		// The event is always passed on, so child views still receive every touch.
		return super.dispatchTouchEvent(ev);
	}

	private boolean hitView(View view, int eX, int eY) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int bottom = top + view.getHeight();
		int right = left + view.getWidth();
		// The edges are excluded: with left at 100 and a width of 50, only x from 101 to 149
		// counts as a hit.
		return eX > left && eX < right && eY > top && eY < bottom;
	}

	private void setObjectAnimator(final View view) {
		// The pivot sits on the left edge, so the box grows from and shrinks toward the side
		// facing the button.
		view.setPivotX(0);
		// Each animator is built once; later calls reuse it with its first target view.
		if (objectAnimatorScaleIn == null) {
			objectAnimatorScaleIn = ObjectAnimator.ofFloat(view, "scaleX", 0, 1);
			objectAnimatorScaleIn.setDuration(200);
			objectAnimatorScaleIn.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// The box becomes visible at the start so the growth can be seen, while the
					// scale-out hides it only at the end, after the shrink.
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {

				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		}

		if (objectAnimatorScaleOut == null) {
			objectAnimatorScaleOut = ObjectAnimator
					.ofFloat(view, "scaleX", 1, 0);
			objectAnimatorScaleOut.setDuration(200);
			objectAnimatorScaleOut.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}
}
