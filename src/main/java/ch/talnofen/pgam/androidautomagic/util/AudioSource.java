package ch.talnofen.pgam.androidautomagic.util;

import android.media.MediaRecorder;

/**
 * Defines the basic audio sources.
 */
public enum AudioSource
{
  /**
   * default audio source
   */
  MIC(MediaRecorder.AudioSource.MIC),

  /**
   * Voice call uplink (Tx).
   */
  VOICE_UPLINK(MediaRecorder.AudioSource.VOICE_UPLINK),

  /**
   * Voice call downlink (Rx).
   */
  VOICE_DOWNLINK(MediaRecorder.AudioSource.VOICE_DOWNLINK),

  /**
   * Voice call uplink + downlink.
   */
  VOICE_CALL(MediaRecorder.AudioSource.VOICE_CALL),

  /**
   * Microphone audio source tuned for video recording, with the same orientation as the camera if available.
   */
  CAMCORDER(MediaRecorder.AudioSource.CAMCORDER),

  /**
   * Microphone audio source tuned for voice recognition if available, behaves like MIC if tuning not available.
   */
  VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION);

  /**
   * The MediaRecorder audio source constant passed to the recorder.
   */
  private int value;

  AudioSource(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }
}
