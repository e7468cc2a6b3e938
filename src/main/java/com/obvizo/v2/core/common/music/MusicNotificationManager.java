/*
 * Keeps a media-style notification for the music service in step with its media session. The
 * constructor reads the service's session token, builds a controller and five broadcast
 * PendingIntents for the buttons. startNotification reads the current metadata and playback state,
 * builds the notification, registers the controller callback and this receiver, and moves the
 * service to the foreground. After that, the callback rebuilds and reposts notification 103 on
 * each state or metadata change, and onReceive turns button broadcasts into transport-control
 * calls. stopNotification undoes the registrations and cancels the notification; the
 * mNotificationDisplayed flag decides which of these steps run.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Serves as a manager for the media session notifications.
 * This class builds notifications and listens media session state changes,
 * all to assure an appearance of the appropriate controls and metadata.
 */
public class MusicNotificationManager extends BroadcastReceiver {

	private MusicService mMusicService;
	/**
	 * Token the controller was built from; updateSessionToken compares against it to detect a
	 * replaced session.
	 */
	private MediaSessionCompat.Token mSessionToken;
	private MediaControllerCompat mController;
	private MediaControllerCompat.TransportControls mTransportControls;

	/**
	 * The latest state and metadata, set by startNotification and by the callback;
	 * createNotification returns null while either is null.
	 */
	private PlaybackStateCompat mPlaybackState;
	private MediaMetadataCompat mMetadata;

	private final int mNotificationColor;

	private NotificationManagerCompat mNotificationManager;

	private final PendingIntent mPauseIntent;
	private final PendingIntent mPlayIntent;
	private final PendingIntent mStopIntent;
	private final PendingIntent mPreviousIntent;
	private final PendingIntent mNextIntent;

	/**
	 * Set after a successful start or by setStarted, cleared by stopNotification; it gates
	 * callback registration in updateSessionToken and the timing setup in
	 * setNotificationPlaybackState.
	 */
	private boolean mNotificationDisplayed;
	/**
	 * Recomputed on every createNotification from the section type; it decides whether the stop or
	 * the pause action is used.
	 */
	private boolean mIsLiveStream;

	/**
	 * Filled from metadata in createNotification and read by the stop action in onReceive.
	 */
	private String mSectionId;
	/**
	 * Playlist for which the callback and receiver were last registered; a different id triggers
	 * registration again.
	 */
	private String mPlaylistId;

	/**
	 * Default constructor. Serves for <code>Notification</code> creation and management.
	 * Initiates intents for {@code PendingIntent}s and connects to the service's session.
	 *
	 * @param service A {@link MusicService}
	 */
	public MusicNotificationManager(MusicService service) throws RemoteException {
		mMusicService = service;

		updateSessionToken();

		mNotificationColor = Color.DKGRAY;

		mNotificationManager = NotificationManagerCompat.from(mMusicService);

		String pkg = mMusicService.getPackageName();

		// All five intents share request code 100 but carry different actions, so Android keeps
		// them as separate PendingIntents.
		int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);

		mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.sampleapp.pause").setPackage(pkg),
				flags);
		mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.sampleapp.play").setPackage(pkg),
				flags);
		mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.sampleapp.stop").setPackage(pkg),
				flags);
		mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.sampleapp.prev").setPackage(pkg),
				flags);
		mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
				new Intent("com.obvizo.sampleapp.next").setPackage(pkg),
				flags);
		// Clears any notifications this app still shows when the manager is created.
		mNotificationManager.cancelAll();
	}

	private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			// Each state change rebuilds the notification, so its controls follow the state.
			mPlaybackState = state;
			// A stopped or empty state takes the service out of the foreground before the
			// notification is rebuilt, so the controls still reflect the final state.
			if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
					state.getState() == PlaybackStateCompat.STATE_NONE) {
				mMusicService.stopForegroundForMusicService(false);
			}
			Notification notification = createNotification();
			if (notification != null) {
				// Uses the same id 103 as startForeground and cancel, so the post replaces the
				// existing notification instead of adding one.
				mNotificationManager.notify(103, notification);
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			mMetadata = metadata;
			Notification notification = createNotification();
			if (notification != null) {
				mNotificationManager.notify(103, notification);
			}
		}

		@Override
		public void onSessionDestroyed() {
			// Re-reads the token; if the service now has a different session, a new controller is
			// built and the callback is moved to it.
			super.onSessionDestroyed();
			try {
				updateSessionToken();
			} catch (RemoteException ignored) {
			}
		}
	};

	/**
	 * Starts or refreshes the notification.
	 * Registers callbacks and receivers when notification is set to be displayed.
	 *
	 * @param sectionId The Id of the {@code MusicAlbum} section.
	 * @param playlistId The Id of the {@code MusicAlbum} playlist.
	 */
	public void startNotification(String sectionId, String playlistId) {
		// Null ids make the call a silent no-op.
		if (sectionId == null || playlistId == null) {
			return;
		}

		// A section can turn the notification player off through its settings.
		if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
			return;
		}

		// Pulled directly because the callback may not be registered yet.
		mMetadata = mController.getMetadata();
		mPlaybackState = mController.getPlaybackState();

		Notification notification = createNotification();

		// Registers only on the first start or when the playlist changes. For example,
		// start("s","A") twice registers once, and a later start("s","B") registers again.
		if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
			if (notification != null) {
				mPlaylistId = playlistId;
				mController.registerCallback(mCb);

				IntentFilter filter = new IntentFilter();
				filter.addAction("com.obvizo.sampleapp.next");
				// mIsLiveStream was just computed by createNotification, so the filtered action
				// matches the one addPlayPauseAction attached.
				filter.addAction(mIsLiveStream ? "com.obvizo.sampleapp.stop" : "com.obvizo.sampleapp.pause");
				filter.addAction("com.obvizo.sampleapp.play");
				filter.addAction("com.obvizo.sampleapp.prev");
				// Not exported, so other apps cannot deliver these button actions to this
				// receiver.
				ContextCompat.registerReceiver(mMusicService, this, filter,ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}

		// The service is promoted on every call that produces a notification, not only when the
		// registration branch runs.
		if (notification != null) {
			mNotificationDisplayed = true;
			mMusicService.startForegroundForMusicService(103, notification);
		}
	}

	/**
	 * Low importance with private lock-screen visibility. Recreating a channel with an existing id
	 * is accepted by Android, so this runs on each build and returns the id it was given.
	 */
	private String createNotificationChannel(String channelID, String channelName){

		NotificationChannel chan = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);

		return channelID;
	}

	/**
	 * Stops the notification.
	 * Unregisters the ({@code BroadcastReceiver}) receiver and the callbacks on the connected session.
	 */
	public void stopNotification() {

		// The flag makes repeated calls harmless: only the first stop after a start does any work.
		if (mNotificationDisplayed) {
			mNotificationDisplayed = false;

			mController.unregisterCallback(mCb);
			mMusicService.stopForegroundForMusicService(true);
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is ignored here.
			try {
				mNotificationManager.cancel(103);
				mMusicService.unregisterReceiver(this);
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	/**
	 * Changes only the flag, with no registration, which affects stopNotification,
	 * updateSessionToken and the timing setup.
	 */
	public void setStarted(boolean started) {
		mNotificationDisplayed = started;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
			case "com.obvizo.sampleapp.pause":
				mTransportControls.pause();
				break;
			case "com.obvizo.sampleapp.play":
				// Play restarts through playFromMediaId with the current item's id; an invalid id
				// makes it do nothing.
				final String mediaId = mMetadata.getDescription().getMediaId();
				if (Utils.isStringValid(mediaId)) {
					mTransportControls.playFromMediaId(mediaId, null);
				}
				break;
			case "com.obvizo.sampleapp.next":
				mTransportControls.skipToNext();
				break;
			case "com.obvizo.sampleapp.prev":
				mTransportControls.skipToPrevious();
				break;
			case "com.obvizo.sampleapp.stop":
				// For this section a setting chooses between the custom "ACTION_RESET" action and
				// a plain stop.
				if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
					mTransportControls.sendCustomAction("ACTION_RESET", null);
				} else {
					mTransportControls.stop();
				}

				break;
			default:
				break;
		}
	}

	private void updateSessionToken() throws RemoteException {
		MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();

		// True when a token appears (null to non-null) or when the stored one differs from the
		// fresh one, including a change to null. Two null tokens leave everything as it is.
		if ((mSessionToken == null && freshToken != null) ||
				(mSessionToken != null && !mSessionToken.equals(freshToken))) {
			if (mController != null) {
				mController.unregisterCallback(mCb);
			}

			mSessionToken = freshToken;

			if (mSessionToken != null) {
				mController = new MediaControllerCompat(mMusicService, mSessionToken);
				mTransportControls = mController.getTransportControls();
				// The callback moves to the new controller only while the notification is shown.
				if (mNotificationDisplayed) {
					mController.registerCallback(mCb);
				}
			}
		}
	}

	/**
	 * Tapping the notification opens the splash activity in single-top mode, with the deep link as
	 * its data.
	 */
	private PendingIntent createContentIntent(MediaDescriptionCompat description) {
		Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openUI.setData(Uri.parse(createInternalLink(description)));

		int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);

		return PendingIntent.getActivity(mMusicService, 100,
				openUI, flags);
	}

	/**
	 * The media id serves as the section and the unformatted id as the item. For example, "12" and
	 * "34" give the scheme followed by "#!section=12&item=34". An empty string is returned if
	 * either is missing.
	 */
	private String createInternalLink(MediaDescriptionCompat mediaDescription) {
		String sectionId = mediaDescription.getMediaId();
		String datasourceId = mMetadata.getString("__UNFORMATTED_ID__");

		if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(datasourceId)) {
			return "";
		} else {
			String link = CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s";
			return String.format(link, sectionId, datasourceId);
		}
	}

	private Notification createNotification() {
		if (mMetadata == null || mPlaybackState == null) {
			return null;
		}

		// String.valueOf turns a missing id into "null", so the settings lookup always receives a
		// string.
		mSectionId = mMetadata.getString("__SECTION_ID__");
		mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;
		String channelId;
		// Channels are created on API 26 and above. Older versions just pass the id.
		if(Utils.hasOreo_API26()){
			channelId = createNotificationChannel("media_channel", "gb_media_channel");
		}else{
			channelId = "media_channel";
		}


		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);

		MediaDescriptionCompat description = mMetadata.getDescription();
		Bitmap art;
		String imageURL = mMetadata.getString("__LARGE_THUMBNAIL__");
		// Uses the cached large thumbnail, or the audiotrack icon if the cache has none. Without a
		// URL, the app icon is used.
		if (imageURL != null && !imageURL.isEmpty()) {
			art = AlbumArtCache.getInstance().getBigImage(imageURL);
			if (art == null) {
				art = BitmapFactory.decodeResource(mMusicService.getResources(),
						R.drawable.ic_audiotrack_white_24dp);
			}
		} else {
			art = BitmapFactory.decodeResource(mMusicService.getResources(),
					R.drawable.icon);
		}

		// Only the play/pause action is shown in the compact view
		int playPauseIndex = 0;

		// When previous is offered, play/pause becomes action 1; otherwise it is action 0, which
		// keeps the compact view pointed at it.
		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
			notificationBuilder.addAction(
					R.drawable.ic_skip_previous_white_24dp,
					mMusicService.getString(R.string.label_previous),
					mPreviousIntent);
			playPauseIndex = 1;
		}
		addPlayPauseAction(notificationBuilder);
		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
			notificationBuilder.addAction(
					R.drawable.ic_skip_next_white_24dp,
					mMusicService.getString(R.string.label_next),
					mNextIntent);
		}
		notificationBuilder.setColorized(true);

		// The cancel button sends a media-button broadcast, and the session token links the style
		// to the session.
		notificationBuilder
				.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setShowActionsInCompactView(playPauseIndex)
						.setMediaSession(mSessionToken)
						.setShowCancelButton(true)
						.setCancelButtonIntent(createActionIntent())
				)
				.setColor(mNotificationColor)
				.setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(createContentIntent(description))
				.setContentTitle(description.getTitle())
				.setContentText(description.getSubtitle())
				.setLargeIcon(art);

		// Set provisionally; setNotificationPlaybackState below sets or clears it again for the
		// actual state.
		if (!mIsLiveStream) {
			notificationBuilder.setUsesChronometer(true);
		}

		setNotificationPlaybackState(notificationBuilder);

		//build and return the notification
		return notificationBuilder.build();
	}

	/**
	 * Broadcasts a media-button event with KEYCODE_UNKNOWN, using request code 0, which is
	 * separate from the button intents.
	 */
	private PendingIntent createActionIntent() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(mMusicService.getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));

		int flags = IntentUtils.getPendingIntentFlags(0);

		return PendingIntent.getBroadcast(mMusicService, 0, intent, flags);
	}

	private void addPlayPauseAction(NotificationCompat.Builder builder) {
		String label;
		int icon;
		PendingIntent intent;
		// While playing, a live stream gets the stop icon and stop intent, but the label stays
		// "pause"; any other state offers play.
		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			label = mMusicService.getString(R.string.label_pause);
			icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
			intent = mIsLiveStream ? mStopIntent : mPauseIntent;
		} else {
			label = mMusicService.getString(R.string.label_play);
			icon = R.drawable.ic_play_arrow_white_24dp;
			intent = mPlayIntent;
		}
		builder.addAction(new NotificationCompat.Action(icon, label, intent));
	}

	private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
		// On the first startNotification the flag is still false here, so that build gets no
		// timing or ongoing settings.
		if (mPlaybackState == null || !mNotificationDisplayed) {
			mMusicService.stopForegroundForMusicService(false);
			return;
		}

		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
				&& mPlaybackState.getPosition() >= 0) {
			// The start time is set back by the position; a position of 30000 ms places it 30 s
			// ago, so the chronometer shows 0:30.
			builder
					.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
					.setShowWhen(true);
			if (!mIsLiveStream) {
				builder.setUsesChronometer(true);
			}
		} else {
			// Any non-playing state hides the time and stops the chronometer.
			builder
					.setWhen(0)
					.setShowWhen(false)
					.setUsesChronometer(false);
		}

		// Make sure that the notification can be dismissed by the user when we are not playing:
		builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
	}
}
