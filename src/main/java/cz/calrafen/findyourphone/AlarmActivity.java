/*
 * Shows a full-screen alarm that appears over the lock screen and lets the user stop the music by
 * swiping out the circle unlock view or pressing back. Both paths send ACTION_MUSIC_STOP to
 * MusicService through startService. While the activity is resumed, a private receiver listens for
 * ACTION_FINISH_ACTIVITY broadcasts and closes the activity. It is registered in onResume and
 * unregistered in onPause, and a flag on the receiver keeps it from being registered or
 * unregistered twice.
 */
package cz.calrafen.findyourphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import cz.calrafen.findyourphone.core.MusicService;
import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.unlockcircleview.CircleUnlockView;
import cz.calrafen.unlockcircleview.OnSwipeOutListener;

/**
 * Activity for alarm screen. Contains CircleUnlockView
 */
public class AlarmActivity extends Activity {

    private IntentFilter mIntentFilter;
    private AlarmActivityReceiver mAlarmActivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        // Window features such as no title must be requested before setContentView, so the window
        // setup runs first.
        addWidndowDefinition();
        setContentView(R.layout.activity_alarm);

        // The filter admits only the finish action, which is the one action the receiver acts on.
        mIntentFilter = new IntentFilter(
                Constants.ACTION_FINISH_ACTIVITY);

        CircleUnlockView stop = (CircleUnlockView) findViewById(R.id.unlockView);
        stop.setOnSwipeOutListener(new OnSwipeOutListener() {

            @Override
            public void onSwipeOut(View view) {
                // The swipe only asks MusicService to stop and never calls finish, so the screen
                // stays open until a finish broadcast arrives or the user leaves it.
                Intent i = new Intent(view.getContext(), MusicService.class);
                i.setAction(Constants.ACTION_MUSIC_STOP);
                startService(i);
            }
        });
    }

    /**
     * Shows the alarm over the lock screen, turns the screen on and keeps it on.
     */
    private void addWidndowDefinition() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A fresh LayoutParams replaces the window attributes with only this type set; the
        // lock-screen and screen-on flags are added afterwards so they are not lost.
        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;

        getWindow().setAttributes(params);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerFinishReceiver();
    }

    @Override
    protected void onPause() {
        unregisterFinishReceiver();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back both stops the music and closes the screen, because super.onBackPressed finishes
        // the activity.
        Intent i = new Intent(AlarmActivity.this, MusicService.class);
        i.setAction(Constants.ACTION_MUSIC_STOP);
        startService(i);
        super.onBackPressed();
    }

    private void registerFinishReceiver() {
        // The receiver is created once, lazily, and reused across every resume and pause cycle.
        if (mAlarmActivityReceiver == null) {
            mAlarmActivityReceiver = new AlarmActivityReceiver();
        }

        // isRegistered records whether registerReceiver has been called, so repeated onResume
        // calls register only once and onPause unregisters only a registered receiver.
        if (!mAlarmActivityReceiver.isRegistered) {
            registerReceiver(mAlarmActivityReceiver, mIntentFilter);
            mAlarmActivityReceiver.isRegistered = true;
        }
    }

    private void unregisterFinishReceiver() {
        if (mAlarmActivityReceiver.isRegistered) {
            unregisterReceiver(mAlarmActivityReceiver);
            mAlarmActivityReceiver.isRegistered = false;
        }
    }

    private class AlarmActivityReceiver extends BroadcastReceiver {
        boolean isRegistered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Constants.ACTION_FINISH_ACTIVITY)) {
                finish();
            }
        }

    }
}
