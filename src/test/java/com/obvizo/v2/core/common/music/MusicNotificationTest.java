/*
 * Drives MusicService by calling its session callback directly, and checks the foreground
 * notification and what its buttons send. Setup reads private fields by reflection to get the
 * session implementation and the framework MediaController held by the notification manager. It
 * wraps that controller's binder to catch playFromMediaId and queues tracks a, b and c. After each
 * call a test must run sync() or idle the main looper, so that metadata reaches the controller and
 * the posted prepare completes before it asserts. The assertions expect section quiet to suppress
 * the notification and section radio to behave as a live stream.
 */
package com.obvizo.v2.core.common.music;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationTest {

    private MusicService service;
    /**
     * MediaSessionCompat's internal implementation; its getCallback and mMetadata give the
     * callback and the last published metadata.
     */
    private Object session;
    /**
     * The notification manager's framework controller; its shadow fires metadata changes and
     * records transport commands.
     */
    private MediaController controller;
    /**
     * Media id of the last playFromMediaId that reached the binder; null if there has been none
     * since setup.
     */
    private String playedFromMediaId;

    /**
     * Plays the system's part, which Robolectric leaves out: the tests hand the service's session
     * what a controller sends it, and the notification manager's controller what the session publishes.
     */
    @Before
    public void startService() {
        service = Robolectric.buildService(MusicService.class).create().get();
        session = getField(getField(service, "mSession"), "mImpl");
        controller = (MediaController) ((MediaControllerCompat)
                getField(getField(service, "mNotificationManager"), "mController")).getMediaController();
        // ShadowTransportControls records every command but playFromMediaId, which goes to the binder.
        Object binder = getField(controller, "mSessionBinder");
        setField(controller, "mSessionBinder", Proxy.newProxyInstance(binder.getClass().getClassLoader(),
                binder.getClass().getInterfaces(), (proxy, method, args) -> {
                    // The proxy keeps the media id, which is the second argument, and still
                    // forwards every call.
                    if (method.getName().equals("playFromMediaId")) {
                        playedFromMediaId = (String) args[1];
                    }
                    return method.invoke(binder, args);
                }));
        // The order a, b, c gives indices 0, 1 and 2, which the button assertions rely on.
        for (String id : new String[] {"a", "b", "c"}) {
            addTrack(id, "music", "albums");
        }
    }

    private void addTrack(String mediaId, String sectionId, String playlistId) {
        String uri = "https://media.test/" + mediaId + ".mp3";
        // Lets ShadowMediaPlayer accept this URI: 60 000 ms long, and prepared with no delay once
        // the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", sectionId);
        extras.putString("__PLAYLIST_ID__", playlistId);
        extras.putString("__UNFORMATTED_ID__", "item-" + mediaId);
        callback().onAddQueueItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId)
                .setTitle("Title " + mediaId).setSubtitle("Artist " + mediaId)
                .setMediaUri(Uri.parse(uri)).setExtras(extras).build());
    }

    private MediaSessionCompat.Callback callback() {
        return callInstanceMethod(session, "getCallback");
    }

    /** Publishes the session's metadata to the controller and runs what is pending. */
    private void sync() {
        MediaMetadataCompat metadata = getField(session, "mMetadata");
        shadowOf(controller).executeOnMetadataChanged((MediaMetadata) metadata.getMediaMetadata());
        // Idling completes prepareAsync, whose listener starts the player and sets PLAYING, which
        // shows the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String mediaId) {
        callback().onPlayFromMediaId(mediaId, null);
        sync();
    }

    private int state() {
        return ((PlaybackStateCompat) callInstanceMethod(session, "getPlaybackState")).getState();
    }

    private boolean playing(String mediaId) {
        MediaMetadataCompat metadata = getField(session, "mMetadata");
        return mediaId.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                && ((MediaPlayer) getField(service, "mPlayer")).isPlaying();
    }

    private Notification shown() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private Notification posted() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Sends the broadcast of the notification's button, as a tap does, and what the controller sent. */
    private ShadowTransportControls tap(Notification notification, String button) throws Exception {
        // A missing button makes indexOf return -1, and the array access then throws.
        notification.actions[buttons(notification).indexOf(button)].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.getTransportControls());
    }

    @Test
    public void playingPutsTheTrackInTheForegroundNotification() {
        play("b");
        assertTrue(playing("b"));
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Title b", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist b", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown().getLargeIcon());
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // b sits at index 1 of three, so all three buttons appear; a is at index 0, so it has no
        // Previous.
        assertEquals(List.of("Previous", "Pause", "Next"), buttons(shown()));
        play("a");
        assertEquals(List.of("Pause", "Next"), buttons(shown()));
    }

    @Test
    public void noNotificationWithoutIdsOrWhereTheSectionDisablesIt() {
        // q has full ids but its section setting suppresses the notification; n has no playlist
        // id.
        addTrack("q", "quiet", "albums");
        addTrack("n", "music", null);
        play("q");
        assertTrue(playing("q"));
        play("n");
        // shown() gives the last foreground notification of the test, so null means neither track
        // ever showed one.
        assertNull(shown());
    }

    @Test
    public void liveStreamStopsInsteadOfPausingWithoutChronometer() throws Exception {
        addTrack("r", "radio", "stations");
        play("b");
        play("r");
        // The live track keeps the Pause title but shows a stop icon.
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[buttons(shown()).indexOf("Pause")].getIcon().getResId());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // Tapping it sends the reset custom action, not pause; the test then delivers that action
        // itself.
        assertEquals("ACTION_RESET", tap(shown(), "Pause").getCustomAction());
        callback().onCustomAction("ACTION_RESET", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STATE_STOPPED, state());
        assertFalse(playing("r"));
        // Stopping leaves the foreground, yet a posted notification remains and offers Play.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(buttons(posted()).contains("Play"));
    }

    @Test
    public void oreoGetsAMediaChannelThatShows() {
        // Raises SDK_INT for this test so that code gated on API 26 runs.
        setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        // Grants the app's own receiver permission, so its not-exported receivers can register at
        // this SDK level.
        shadowOf(service.getApplication()).grantPermissions("com.obvizo.v2.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        play("b");
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, ((NotificationManager) service
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("media_channel").getImportance());
    }

    @Test
    public void notificationButtonsReachTheSession() throws Exception {
        play("b");
        // The tap only records the command on the controller; the test then delivers onPause
        // itself.
        assertEquals(ACTION_PAUSE, tap(shown(), "Pause").getLastPerformedAction());
        callback().onPause();
        sync();
        assertEquals(STATE_PAUSED, state());
        // Play while paused is sent as playFromMediaId with the current id, which is seen only
        // through the binder proxy.
        tap(shown(), "Play");
        assertEquals("b", playedFromMediaId);
        // b is paused at index 1, so this resumes it; Next then moves to c at index 2.
        callback().onPlayFromMediaId("b", null);
        sync();
        assertEquals(ACTION_SKIP_TO_NEXT, tap(shown(), "Next").getLastPerformedAction());
        callback().onSkipToNext();
        sync();
        assertTrue(playing("c"));
        assertEquals(ACTION_SKIP_TO_PREVIOUS, tap(shown(), "Previous").getLastPerformedAction());
    }

    @Test
    public void newMetadataRebuildsTheNotificationAndItsDeepLink() throws Exception {
        play("b");
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The link carries b and the item's __UNFORMATTED_ID__ value, item-b, after the custom
        // scheme.
        assertEquals("obvizo://#!section=b&item=item-b", open.getDataString());
        callback().onPause();
        sync();
        // Metadata with only a title and none of the custom keys must still rebuild the posted
        // notification.
        shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "Other").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Without those keys the link data is empty, and Play then reaches no playFromMediaId.
        assertEquals("", shadowOf(posted().contentIntent).getSavedIntent().getDataString());
        tap(posted(), "Play");
        assertNull(playedFromMediaId);
    }

    @Test
    public void endingTheServiceStopsTheNotification() throws Exception {
        play("b");
        // Called directly, so stopNotification runs before the player and session are released.
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(posted());
        // A next broadcast sent after destruction must no longer produce a transport command.
        service.sendBroadcast(new Intent("com.obvizo.sampleapp.next").setPackage(service.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(controller.getTransportControls()).getLastPerformedAction());
    }
}
