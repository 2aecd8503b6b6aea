/*
 * Defines the callbacks the native client reaches through MobileAPI: status messages with type,
 * code, channel, device and value, new-frame notices, and the setup and data of the video and
 * audio streams.
 */
package com.dallatia.rxcam.network;

/**
 * Receives what the native client reports through MobileAPI's static callbacks.
 */
public interface DataReceiverInterface {
	void update(int type, int msgType, int channel, int dvrId, int value);

	void viewUpdate(int dvrId, int channel);

	void videoInit(int windowID, int width, int height, int flags, int streamID);

	void audioInit(int windowID, int bits, int channels, int sampleRate, int reset);

	void videoFrame(byte[] data, long pts, long dts, int number, int streamID);

	void audioFrame(byte[] data, int number, int streamID);
}
