/*
 * Streams audio from one URL through a MediaPlayer that bound clients control. playUrl releases
 * the old player, creates a new one and calls prepareAsync. onPrepared then starts playback, moves
 * the service to the foreground with a notification and broadcasts PLAY. stop broadcasts STOP and
 * leaves the foreground. Any player error broadcasts ERROR and drops the player. The state field
 * follows these steps, while clients follow the broadcast actions and getState, reaching the
 * instance through LocalBinder.
 */
package com.torrera.gulfshores;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	
	// media player states
	public static final int STATE_STOP = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_PREPARED = 3;
	public static final int STATE_IDLE = 4;
	
	/**
	 * The states move IDLE → PREPARING in prepare, → PLAY in onPrepared, and → STOP in stop.
	 * Releasing a player returns the state to IDLE.
	 */
	private int state = STATE_IDLE;

	private final IBinder binder = new LocalBinder();
	AudioManager audioManager;
	
	public int getState() {
		return state;
	}
	public String url;

	/**
	 * The url is stored before the player is rebuilt, because onPrepared later reads the field to
	 * build the notification.
	 */
	public void playUrl(String u) {
		boolean newUrl = true;
		
		// remeber new url
		url = u;
		
		// if current data source is different from new
		if (newUrl)
			changeDataSource(url);
		else
			// just stop play
			stop(false);
		
		// ok, prepare
		prepare();    	
	}

	public void stop() {
		stop(true);
	}

	/**
	 * Only STATE_PLAY is handled. A stop during PREPARING does nothing, so the pending prepare
	 * still starts playback.
	 */
	public void stop(boolean broadcast) {
		// only in STATE_PLAY you can stop Media player
		if (state == STATE_PLAY) {
			mediaPlayer.stop();
			state = STATE_STOP;
			
			// current media stopped, broadcast it
			if (broadcast)
				broadcastIntent(INTENT_ACTION_STOP);
			
	    	// stop foreground and make this service be killed
			stopForeground(true);
		}
	}

	// create new media player
	private void changeDataSource(String url) {
		// release old player
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// State goes back to IDLE because the released player can no longer be used.
			state = STATE_IDLE;
		}
			
		// create new mediaplayer
		mediaPlayer = new MediaPlayer();   		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
		
		// register callbacks for new mediaplayer 	
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		
		// set url as new data source
		try {
			mediaPlayer.setDataSource(url);		
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// onError releases the player and sets the field to null. The prepare() call that
			// playUrl makes next then returns without acting.
			onError(mediaPlayer, 0, 0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onError(mediaPlayer, 0, 0);
		} catch (IOException e) {
			e.printStackTrace();
			onError(mediaPlayer, 0, 0);
		}
	}

	public void broadcastIntent(String action) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		sendBroadcast(broadcastIntent);
	}   

	// get to prepared state if necessary function
	private void prepare() {
		// This guard catches the case where setDataSource has just failed and onError has cleared
		// the player.
		if (mediaPlayer == null)
			return;
		// prepareAsync returns at once. Playback starts only when onPrepared fires, and a failure
		// arrives through onError.
		mediaPlayer.prepareAsync();
		state = STATE_PREPARING;				
	}
	
	// These are the Intent actions that we are prepared to handle. Notice that the fact these
	// constants exist in our class is a mere convenience: what really defines the actions our
	// service can handle are the <action> tags in the <intent-filters> tag for our service in
	// AndroidManifest.xml.
	public static final String INTENT_ACTION_PLAY = "com.ixlazo.AudioPlayerService.ACTION_PLAY";
	public static final String INTENT_ACTION_STOP = "com.ixlazo.AudioPlayerService.ACTION_STOP";
	public static final String INTENT_ACTION_ERROR = "com.ixlazo.AudioPlayerService.ACTION_ERROR";
  
	
	/**
	 * Reusing one id makes each startForeground replace the notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 10;

	// current media player
	private MediaPlayer mediaPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	@Override
	public void onDestroy() {
		// release the media player, if there is one
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The player is not
	 * restored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// keep the service running until it is explicitly stopped
		return START_STICKY;
	}

	// Binder given to bound clients so they can access this service.
	public class LocalBinder extends Binder {
	    /**
	     * Package-private, so only classes in this package can reach the service instance through
	     * the binder.
	     */
	    AudioPlayerService getService() 
	    {
	      return AudioPlayerService.this;
	    }
	  }

	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Tapping the notification opens RadioPlayerActivity with the url as an extra.
	 * FLAG_UPDATE_CURRENT makes the existing PendingIntent carry the latest url.
	 */
	public void startForeground(String url)
	{    
		// define intent and pending intent for notification
		Intent intent = new Intent(getApplicationContext(), RadioPlayerActivity.class);
		intent.putExtra("url", url);
		PendingIntent pi=PendingIntent.getActivity(getApplicationContext(), 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT);

		// setup notification displayed in notification window
		Notification notification = new Notification();
	    notification.icon = R.drawable.icon;
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name)+" radio player","",pi);

	    // Move service into foreground with proper notification
	    this.startForeground(NOTIFICATION_ID, notification);
	}
	
    
	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		state = STATE_PLAY;
		
		// go to foreground
		startForeground(url);	
		
		// broadcast play intent
		broadcastIntent(INTENT_ACTION_PLAY);    		
	}
	
	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call a completion
	 * listener.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// broadcast error intent
		broadcastIntent(INTENT_ACTION_ERROR);    		

		// release failed media player 
		if (mediaPlayer != null) {
			mediaPlayer.release();
			state = STATE_IDLE;
			mediaPlayer = null;
		}
    	return true;
	}
	
}
