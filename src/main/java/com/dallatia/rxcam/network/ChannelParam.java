/*
 * A plain mutable holder whose fields the native code fills and reads.
 */
package com.dallatia.rxcam.network;

/**
 * Parameters of one channel, read and written by the native getParam and setParam.
 */
public class ChannelParam {
	public String name;
}
