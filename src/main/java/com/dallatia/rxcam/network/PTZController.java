/*
 * Maps each PTZ action to a command number and sends it through one private helper to the native
 * ptzControl of the shared client. All methods return the native result unchanged. A move runs
 * from the call with repeat 1 until a matching call with repeat 0, so a caller that starts an
 * action must also send the stop.
 */
package com.dallatia.rxcam.network;

/**
 * PTZ commands of a channel, sent through the native ptzControl. Moves and lens commands pass the
 * speed as param1 and repeat as param2: 1 starts the action and 0 stops it.
 */
public class PTZController {
	/**
	 * Each value is passed unchanged as the command argument of ptzControl.
	 */
	public static final int PTZ_UP = 0;
	public static final int PTZ_DOWN = 1;
	public static final int PTZ_LEFT = 2;
	public static final int PTZ_RIGHT = 3;
	public static final int PTZ_LEFT_UP = 4;
	public static final int PTZ_LEFT_DOWN = 5;
	public static final int PTZ_RIGHT_UP = 6;
	public static final int PTZ_RIGHT_DOWN = 7;
	public static final int PTZ_ZOOM_IN = 8;
	public static final int PTZ_ZOOM_OUT = 9;
	public static final int PTZ_FOCUS_NEAR = 10;
	public static final int PTZ_FOCUS_FAR = 11;
	public static final int PTZ_IRIS_OPEN = 12;
	public static final int PTZ_IRIS_CLOSE = 13;
	public static final int PTZ_PRESET_GOTO = 14;
	public static final int PTZ_PRESET_SET = 15;

	/**
	 * The commands go through the native client that every SCDevice shares.
	 */
	public PTZController(SCDevice scDevice) {
	}

	/**
	 * Every public method ends here; the sixth ptzControl argument is always 0.
	 */
	private int control(int dvrId, int channel, int command, int param1, int param2) {
		// The static client of SCDevice is used, so all PTZController objects send through the
		// same native connection.
		return SCDevice.mobileApi.ptzControl(dvrId, channel, command, param1, param2, 0);
	}

	/**
	 * For example, directionUp(d, c, 5, 1) starts moving up at speed 5, and directionUp(d, c, 5,
	 * 0) stops it.
	 */
	public int directionUp(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_UP, speed, repeat);
	}

	public int directionDown(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_DOWN, speed, repeat);
	}

	public int directionLeft(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_LEFT, speed, repeat);
	}

	public int directionRight(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_RIGHT, speed, repeat);
	}

	public int directionLeftUp(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_LEFT_UP, speed, repeat);
	}

	public int directionLeftDown(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_LEFT_DOWN, speed, repeat);
	}

	public int directionRightUp(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_RIGHT_UP, speed, repeat);
	}

	public int directionRightDown(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_RIGHT_DOWN, speed, repeat);
	}

	/**
	 * Lens commands use the same layout as the moves: speed in param1, start or stop in param2.
	 */
	public int cameraZoomin(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_ZOOM_IN, speed, repeat);
	}

	public int cameraZoomout(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_ZOOM_OUT, speed, repeat);
	}

	public int cameraFocusNear(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_FOCUS_NEAR, speed, repeat);
	}

	public int cameraFocusFar(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_FOCUS_FAR, speed, repeat);
	}

	public int cameraIrisOpen(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_IRIS_OPEN, speed, repeat);
	}

	public int cameraIrisClose(int dvrId, int channel, int speed, int repeat) {
		return control(dvrId, channel, PTZ_IRIS_CLOSE, speed, repeat);
	}

	/**
	 * action "GOTO" moves to the preset and "SET" stores the current position under it.
	 */
	public int presetPoint(int dvrId, int channel, String action, int presetNo, int param) {
		// Any action other than "SET", null included, goes to the preset; presetNo travels as
		// param1 and param as param2.
		return control(dvrId, channel, "SET".equals(action) ? PTZ_PRESET_SET : PTZ_PRESET_GOTO, presetNo, param);
	}
}
