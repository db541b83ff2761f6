/*
 * Runs the metronome behind a media session. Transport controls from the session reach
 * sessionCallback, which drives a MetronomePlayer, and the player's state changes come back
 * through two listeners. The first listener publishes the playback state and informs the service
 * through ServiceCallback. The second times each play session and reports its length and tempo
 * when playback stops. The current spec and its generated beat buffer are shared state: the
 * constructor builds them from the saved tempo, the set_beat custom action replaces them, and
 * onPlay hands the buffer to the player before each start. Calling release() frees the player and
 * then the session.
 */
package me.zalrador.metronome.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.audio.AudioBuffer;
import me.zalrador.metronome.audio.BeatGenerator;
import me.zalrador.metronome.audio.BeatSpec;
import me.zalrador.metronome.audio.ResourceSampleLoader;
import me.zalrador.metronome.events.ServiceRegistry;
import me.zalrador.metronome.prefs.SessionPrefs;
import me.zalrador.metronome.prefs.UserPrefs;

public class PlayerManager {
  private static final AppLogger LOG = AppLogger.LoggerFactory.create("PlayerManager");
  private MediaSessionCompat mediaSession;
  private MetronomePlayer player;
  private BeatGenerator beatFactory;
  /**
   * The buffer the player plays. It is kept in step with currentSpec, which set_beat compares
   * against to skip changes that alter nothing.
   */
  private AudioBuffer currentBeat;
  private BeatSpec currentSpec;
  private ServiceCallback serviceCallback;

  private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

    @Override
    public void onPlay() {
      super.onPlay();
      LOG.debug("onPlay() called with: ");
      // Metadata is published for a spec built from the saved tempo, but no buffer is generated
      // here. Only the constructor and set_beat generate one, and the buffer already held is what
      // gets started.
      applyBeatSpec(BeatGenerator.specFor(UserPrefs.getTempo()));
      player.setBuffer(currentBeat);
      player.start();

    }

    @Override
    public void onStop() {
      super.onStop();
      LOG.debug("onStop() called with: ");
      player.stop();
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
      super.onCustomAction(action, extras);
      LOG.debug("onCustomAction() called with: action = [" + action + "], extras = [" + extras + "]");
      switch (action) {
        case "set_beat":
          // The extras must carry a BeatSpec under beat_spec. currentSpec is never null at this
          // point, because the constructor sets it.
          BeatSpec beatSpec = (BeatSpec) extras.getSerializable("beat_spec");
          // A spec with the tempo and sound of the current beat is a no-op, so no beat is
          // regenerated and no metadata is republished. The saved prefs may already hold the new
          // sound: the settings store it while this action is on its way.
          if (currentSpec.bpm != beatSpec.bpm || !currentSpec.sound.equals(beatSpec.sound)) {
            // The prefs are written first, so the next onPlay and the timer listener's report both
            // read the new tempo.
            UserPrefs.setTempo(beatSpec.bpm);
            UserPrefs.setSound(beatSpec.sound);
            currentSpec = beatSpec;
            currentBeat = beatFactory.generate(beatSpec);
            player.setBuffer(currentBeat);
            applyBeatSpec(beatSpec);
          }
          break;
      }
    }
  };

  private final Player.Listener stateListener = new Player.Listener() {
    @Override
    public void onPlaybackStateChanged(int playbackState) {
      // Only PLAYING and STOPPED are passed on to the service; any other state just updates the
      // session.
      mediaSession.setPlaybackState(buildPlaybackState(playbackState));
      switch (playbackState) {
        case PlaybackStateCompat.STATE_PLAYING:
          serviceCallback.onPlaybackStart();
          serviceCallback.onPlaybackStateUpdated();
          break;
        case PlaybackStateCompat.STATE_STOPPED:
          serviceCallback.onPlaybackStop();
          break;
      }
    }
  };

  private final Player.Listener timerListener = new Player.Listener() {
    @Override
    public void onPlaybackStateChanged(int playbackState) {
      mediaSession.setPlaybackState(buildPlaybackState(playbackState));
      switch (playbackState) {
        case PlaybackStateCompat.STATE_PLAYING:
          // The start time is kept in SessionPrefs, and the STOPPED branch reads it back from
          // there to compute the length.
          SessionPrefs.saveSessionStart(System.currentTimeMillis());
          break;
        case PlaybackStateCompat.STATE_STOPPED:
          // For example, a saved start of 1,000,000 ms and a stop at 1,060,000 ms give a 60,000 ms
          // session, reported with the tempo then in prefs.
          long sessionLength = System.currentTimeMillis() - SessionPrefs.getSessionStart();
          ServiceRegistry.instance().forTempo(
            UserPrefs.getTempo())
            .withLength(sessionLength)
            .send();
          break;
      }
    }
  };

  public PlayerManager(ServiceCallback serviceCallback, Context context, String mediaSessionTag) {
    LOG.debug("PlayerManager() called with: " +
      "serviceCallback = [" + serviceCallback + "], " +
      "context = [" + context + "], " +
      "mediaSessionTag = [" + mediaSessionTag + "]");
    mediaSession = new MediaSessionCompat(context, mediaSessionTag);
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(sessionCallback);
    this.serviceCallback = serviceCallback;
    beatFactory = new BeatGenerator(new ResourceSampleLoader(context));
    // The spec and beat are built up front from the saved tempo, so the first onPlay and the first
    // set_beat comparison already have a spec and a buffer.
    currentSpec = BeatGenerator.specFor(UserPrefs.getTempo());
    currentBeat = beatFactory.generate(currentSpec);
    player = new MetronomePlayer();
    player.addListener(stateListener);
    player.addListener(timerListener);
  }

  private PlaybackStateCompat buildPlaybackState(int playbackState) {
    PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
      .setActions(getAvailableActions(playbackState));
    // A position of -1 is the library's unknown-position value; speed 1.0 and the elapsedRealtime
    // stamp let controllers place the state in time.
    playbackStateBuilder.setState(playbackState, -1, 1.0f, SystemClock.elapsedRealtime());
    return playbackStateBuilder.build();
  }

  private void applyBeatSpec(BeatSpec beatSpec) {
    setMetadata(beatSpec.toMediaMetadata());
  }

  private long getAvailableActions(int state) {
    // Starts from the two bits that the notification shows its -1 and +1 buttons for; the switch
    // then adds stop while playing and play in every other state.
    long actions = PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED
      | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;
    switch (state) {
      case PlaybackStateCompat.STATE_PLAYING:
        actions |= PlaybackStateCompat.ACTION_STOP;
        break;
      default:
        actions |= PlaybackStateCompat.ACTION_PLAY;
    }
    return actions;
  }

  public void release() {
    // The player is released before the session it reports to.
    player.release();
    mediaSession.release();
  }

  public void setMetadata(MediaMetadataCompat metadata) {
    mediaSession.setMetadata(metadata);
  }

  public void setActive(boolean active) {
    mediaSession.setActive(active);
  }

  public MediaSessionCompat.Token getSessionToken() {
    return mediaSession.getSessionToken();
  }
}
