/*
 * Hands out the token of a media session, so others can connect to it.
 */
package me.zalrador.metronome.playback;

import android.support.v4.media.session.MediaSessionCompat;

public interface SessionTokenProvider {

  MediaSessionCompat.Token getSessionToken();
}
