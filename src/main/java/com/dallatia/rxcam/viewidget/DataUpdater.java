/*
 * Holds one process-wide receiver for the native client. Status and frame notices fan out to a
 * list of observers copied under a lock, so observers can be added or removed during delivery and
 * are called without the lock held. Audio setup and audio data go straight to MobileAPI's static
 * audio methods; video setup and frames are ignored.
 */
package com.dallatia.rxcam.viewidget;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.DataReceiverInterface;
import com.dallatia.rxcam.util.DataObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the native client's callbacks and hands each message unchanged to every registered
 * DataObserver, on the thread that reported it. Sound goes to MobileAPI's audio player.
 */
public class DataUpdater implements DataReceiverInterface {
	private static DataUpdater dataUpdater = null;

	private final List<DataObserver> observers = new ArrayList<DataObserver>();

	public static synchronized DataUpdater getInstance() {
		if (dataUpdater == null) {
			dataUpdater = new DataUpdater();
		}
		return dataUpdater;
	}

	public synchronized void registerObserver(DataObserver observer) {
		// Adding the same observer twice makes it receive every message twice; unRegisterObserver
		// removes one of the copies.
		observers.add(observer);
	}

	public synchronized void unRegisterObserver(DataObserver observer) {
		observers.remove(observer);
	}

	/**
	 * A snapshot of the list, so a change made while a message is being delivered takes effect
	 * from the next message.
	 */
	private synchronized DataObserver[] copyObservers() {
		return observers.toArray(new DataObserver[observers.size()]);
	}

	@Override
	public void update(int type, int msgType, int channel, int dvrId, int value) {
		for (DataObserver observer : copyObservers()) {
			observer.ViewInfoUpdate(type, msgType, channel, dvrId, value);
		}
	}

	@Override
	public void viewUpdate(int dvrId, int channel) {
		for (DataObserver observer : copyObservers()) {
			observer.viewUpdate(dvrId, channel);
		}
	}

	@Override
	public void videoInit(int windowID, int width, int height, int flags, int streamID) {
	}

	@Override
	public void audioInit(int windowID, int bits, int channels, int sampleRate, int reset) {
		// The order is reordered here: channels, sampleRate, bits, as initAudio takes them.
		MobileAPI.initAudio(channels, sampleRate, bits);
	}

	@Override
	public void videoFrame(byte[] data, long pts, long dts, int number, int streamID) {
	}

	@Override
	public void audioFrame(byte[] data, int number, int streamID) {
		// The whole buffer is passed, with its length taken from the array.
		MobileAPI.write(data, number, data.length);
	}
}
