/*
 * Wraps one AudioTrack in stream mode: init builds it for a PCM format and starts it, write feeds
 * it bytes while it plays, stop halts it and destroy releases it. Every method locks on the
 * player, so a write never meets a track that init or destroy is replacing at the same moment.
 */
package com.dallatia.rxcam.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the PCM sound of the shown stream on an AudioTrack.
 */
public class AudioPlayer {
	private AudioTrack audioTrack = null;

	/**
	 * Opens a new track for the format; a track of an earlier format is released first.
	 */
	public synchronized void init(int channels, int sampleRate, int bits) {
		destroy();
		int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
				Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	public synchronized void write(byte[] audio) {
		// Bytes that arrive before init, or after stop or destroy, are dropped, not queued.
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.write(audio, 0, audio.length);
		}
	}

	public synchronized void stop() {
		if (audioTrack != null) {
			audioTrack.stop();
		}
	}

	public synchronized void destroy() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}
}
