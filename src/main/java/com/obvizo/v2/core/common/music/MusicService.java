/*
 * Keeps a queue in memory that controllers fill through onAddQueueItem, then plays its items by
 * media id with one MediaPlayer. play() publishes the item's metadata, resets the player and
 * prepares it asynchronously; the prepared listener then starts playback, so a track reaches
 * PLAYING only after preparation. Every state change passes through setState. It republishes the
 * playback state with the skip actions the current index allows and, unless stopping, asks
 * MusicNotificationManager to show the notification for the item's section and playlist. onDestroy
 * stops that notification before it releases the player and session.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.utils.GBLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the queue that a media controller hands its session, and shows it in the media notification.
 */
public class MusicService extends MediaBrowserServiceCompat {

	/**
	 * Keys copied from each item's extras into the session metadata; an absent one is stored as
	 * null.
	 */
	private static final String[] NOTIFICATION_KEYS =
			{"__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__"};

	private MediaSessionCompat mSession;
	private MusicNotificationManager mNotificationManager;
	private MediaPlayer mPlayer;
	private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
	/**
	 * Position in mQueue of the item last given to play(); it is -1 before any, and then skip to
	 * next plays index 0.
	 */
	private int mIndex = -1;
	/**
	 * onPlayFromMediaId reads this to resume a paused track instead of restarting it.
	 */
	private int mState = PlaybackStateCompat.STATE_NONE;

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(player -> resume());
		mSession = new MediaSessionCompat(this, "MusicService");
		// Without this flag controllers refuse addQueueItem, so the queue could not be filled.
		mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
		mSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onAddQueueItem(MediaDescriptionCompat description) {
				mQueue.add(description);
			}

			@Override
			public void onPlayFromMediaId(String mediaId, Bundle extras) {
				// The first match wins and an unknown id is ignored; for example, b paused at
				// index 1 resumes, while b still playing restarts from the beginning.
				for (int i = 0; i < mQueue.size(); i++) {
					if (mQueue.get(i).getMediaId().equals(mediaId)) {
						if (i == mIndex && mState == PlaybackStateCompat.STATE_PAUSED) {
							resume();
						} else {
							play(i);
						}
						return;
					}
				}
			}

			@Override
			public void onPause() {
				mPlayer.pause();
				setState(PlaybackStateCompat.STATE_PAUSED);
			}

			@Override
			public void onSkipToPrevious() {
				if (mIndex > 0) {
					play(mIndex - 1);
				}
			}

			@Override
			public void onSkipToNext() {
				if (mIndex < mQueue.size() - 1) {
					play(mIndex + 1);
				}
			}

			@Override
			public void onStop() {
				mPlayer.stop();
				setState(PlaybackStateCompat.STATE_STOPPED);
			}

			@Override
			public void onCustomAction(String action, Bundle extras) {
				if ("ACTION_RESET".equals(action)) {
					// Drops the buffered stream: the next play prepares it afresh.
					mPlayer.reset();
					setState(PlaybackStateCompat.STATE_STOPPED);
				}
			}
		});
		setSessionToken(mSession.getSessionToken());
		try {
			mNotificationManager = new MusicNotificationManager(this);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	private void play(int index) {
		// Set before the data source, so the metadata and later setState name this item even if
		// the URI fails.
		mIndex = index;
		MediaDescriptionCompat description = mQueue.get(index);
		MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
				.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
				.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
		for (String key : NOTIFICATION_KEYS) {
			metadata.putString(key, description.getExtras().getString(key));
		}
		mSession.setMetadata(metadata.build());
		mSession.setActive(true);
		// Returns the player to idle, the only state in which setDataSource is allowed.
		mPlayer.reset();
		try {
			mPlayer.setDataSource(description.getMediaUri().toString());
		} catch (IOException e) {
			GBLog.d("MusicService", e.getMessage());
			return;
		}
		mPlayer.prepareAsync();
	}

	private void resume() {
		mPlayer.start();
		setState(PlaybackStateCompat.STATE_PLAYING);
	}

	private void setState(int state) {
		mState = state;
		long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
				| PlaybackStateCompat.ACTION_STOP;
		// With three items, index 0 offers only next, index 1 offers both, and index 2 offers only
		// previous.
		if (mIndex > 0) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		}
		if (mIndex < mQueue.size() - 1) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		}
		mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
				.setState(state, state == PlaybackStateCompat.STATE_STOPPED ? 0 : mPlayer.getCurrentPosition(), 1)
				.build());
		if (state != PlaybackStateCompat.STATE_STOPPED) {
			// Puts the notification in the foreground, and registers its buttons for a new playlist.
			Bundle extras = mQueue.get(mIndex).getExtras();
			mNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
					extras.getString("__PLAYLIST_ID__"));
		}
	}

	public void startForegroundForMusicService(int id, Notification notification) {
		startForeground(id, notification);
	}

	public void stopForegroundForMusicService(boolean removeNotification) {
		stopForeground(removeNotification);
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		return new BrowserRoot("root", null);
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		// Browsing always returns an empty list; playback comes only through the session queue.
		result.sendResult(new ArrayList<>());
	}

	@Override
	public void onDestroy() {
		// Stops the notification while the player and session still exist, then releases both.
		mNotificationManager.stopNotification();
		mPlayer.release();
		mSession.release();
		super.onDestroy();
	}
}
