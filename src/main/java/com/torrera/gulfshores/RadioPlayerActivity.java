/*
 * Screen for one stream. It registers for the service's broadcasts, then starts and binds
 * AudioPlayerService. On connection it either shows a matching stream that is already playing or
 * plays its url. The button toggles between stop and play, and every broadcast action redraws the
 * status and button text.
 */
package com.torrera.gulfshores;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.TextView;

/**
 * Plays the stream of the "url" extra through AudioPlayerService and shows its state.
 */
public class RadioPlayerActivity extends Activity implements ServiceConnection {
	/**
	 * Set by onServiceConnected and cleared on disconnect.
	 */
	private AudioPlayerService mService;
	private String mUrl;
	private TextView mStatus;
	private Button mButton;

	// the service's play, stop and error broadcasts
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showState(intent.getAction());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_player);
		mStatus = findViewById(R.id.status);
		mButton = findViewById(R.id.button);
		mButton.setOnClickListener(v -> {
			// Anything but STATE_PLAY counts as stopped, so a click plays again.
			if (mService.getState() == AudioPlayerService.STATE_PLAY)
				mService.stop();
			else
				mService.playUrl(mUrl);
		});
		mUrl = getIntent().getStringExtra("url");

		IntentFilter filter = new IntentFilter(AudioPlayerService.INTENT_ACTION_PLAY);
		filter.addAction(AudioPlayerService.INTENT_ACTION_STOP);
		filter.addAction(AudioPlayerService.INTENT_ACTION_ERROR);
		// Registered before the service is bound, so broadcasts from the first playUrl find it.
		registerReceiver(mReceiver, filter);

		Intent service = new Intent(this, AudioPlayerService.class);
		// Starting as well as binding keeps the service alive after onDestroy unbinds it.
		startService(service);
		bindService(service, this, BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = ((AudioPlayerService.LocalBinder) binder).getService();
		// back from the notification: the service plays this url already
		if (mService.getState() == AudioPlayerService.STATE_PLAY && mUrl.equals(mService.url))
			showState(AudioPlayerService.INTENT_ACTION_PLAY);
		else
			mService.playUrl(mUrl);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	private void showState(String action) {
		boolean playing = AudioPlayerService.INTENT_ACTION_PLAY.equals(action);
		// Only PLAY and STOP have their own text; any other action, such as ERROR, shows the error
		// text. Every non-play state offers play.
		mStatus.setText(playing ? R.string.playing : AudioPlayerService.INTENT_ACTION_STOP.equals(action) ? R.string.stopped : R.string.error);
		mButton.setText(playing ? R.string.stop : R.string.play);
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate's registration and binding; the started service keeps running.
		unregisterReceiver(mReceiver);
		unbindService(this);
		super.onDestroy();
	}
}
