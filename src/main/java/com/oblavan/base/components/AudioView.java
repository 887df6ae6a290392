/*
 * Wraps a MediaPlayer so that a MediaController can drive it. setAudioPath replaces any previous
 * player and prepares the new one asynchronously, and the prepared flag gates every player call
 * until preparation finishes. A start() made before that is remembered in startWanted and carried
 * out from the prepared callback. Touching the view shows the controller.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.MediaController;

/**
 * An image that plays a sound under a MediaController, the way a VideoView plays a video.
 */
public class AudioView extends ImageView implements MediaController.MediaPlayerControl {

	MediaPlayer mediaPlayer;
	MediaController mediaController;
	boolean prepared = false;
	boolean startWanted = false;

	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMediaController(MediaController controller) {
		mediaController = controller;
		mediaController.setMediaPlayer(this);
	}

	/** Opens the sound at this URI string (a content:// URL); playback waits for start(). */
	public void setAudioPath(String path) {
		// Releases the old player first, which also clears both flags, so the new source does not
		// start on an old request.
		stopPlayback();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (startWanted) {
					start();
				}
			}
		});
		try {
			mediaPlayer.setDataSource(getContext(), Uri.parse(path));
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// A failure is only printed, so prepared stays false and every control does nothing.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
			mediaController.show();
		}
		// Consuming every touch keeps the later events of the gesture coming to this view.
		return true;
	}

	public void start() {
		startWanted = true;
		if (prepared) {
			mediaPlayer.start();
			if (mediaController != null) {
				mediaController.show();
			}
		}
	}

	public void pause() {
		startWanted = false;
		if (prepared) {
			mediaPlayer.pause();
		}
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			// The stop, release and null reset let later calls, and a second stopPlayback, skip
			// the player.
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		startWanted = false;
	}

	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int pos) {
		if (prepared) {
			mediaPlayer.seekTo(pos);
		}
	}

	public boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		return 100;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}
}
