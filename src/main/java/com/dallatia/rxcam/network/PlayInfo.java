/*
 * Pairs each message name with the integer the native client reports; getValue returns that
 * integer so incoming codes can be compared against it.
 */
package com.dallatia.rxcam.network;

/**
 * Message codes of the native client. The network values match Intents' NET_MSG_* numbers;
 * NetTypeP2PRelay and PlayMsgMediaEnd lie outside them and outside the message types 0 to 2.
 */
public enum PlayInfo {
	NetMsgLoginSuccess(5),
	NetMsgLoginNoUserName(7),
	NetMsgLoginPasswordError(8),
	NetMsgLoginFail(9),
	PlayMsgMediaEnd(28),
	NetTypeP2PRelay(29);

	private final int value;

	PlayInfo(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
