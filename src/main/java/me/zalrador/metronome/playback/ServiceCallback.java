/*
 * Receives notice from the player side when playback starts, updates or stops.
 */
package me.zalrador.metronome.playback;

public interface ServiceCallback {

  void onPlaybackStart();

  void onPlaybackStateUpdated();

  void onPlaybackStop();
}
