/*
 * Lists the audio codecs offered for recording; each carries the MediaRecorder encoder constant
 * that getCode hands to the recorder.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.media.MediaRecorder;

enum AudioEncoder {
    AMR_NB(MediaRecorder.AudioEncoder.AMR_NB),
    AMR_WB(MediaRecorder.AudioEncoder.AMR_WB),
    AAC(MediaRecorder.AudioEncoder.AAC);

    private int code;

    AudioEncoder(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
