package com.GardeVik.receiver;

/**
 * Defines a listener for "ACTION_AUDIO_BECOMING_NOISY" broadcast receiver events.
 *
 */
public interface BecomingNoisyListener {
  /**
   * Empty {@link BecomingNoisyListener} implementation.
   */
  BecomingNoisyListener NO_OP =
      new BecomingNoisyListener() {
        // Does nothing, so callers can hold this instead of null and call the listener without a
        // null check.
        @Override
        public void onAudioBecomingNoisy() {}
      };

  /**
   * Called when a "ACTION_AUDIO_BECOMING_NOISY" event is received by a broadcast receiver.
   */
  void onAudioBecomingNoisy();
}
