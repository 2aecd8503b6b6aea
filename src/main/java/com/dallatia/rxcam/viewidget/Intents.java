/*
 * Integer codes shared between pages and their handlers, grouped into numeric ranges by purpose:
 * the 100s drive the live video windows, the 200s the playback time bar, the 300s password
 * updates, the 400s local file playback and the 500s snapshots. The PROCESS and NET_MSG families
 * reuse small values starting at 0, so a receiver must already know which family a code belongs to
 * before comparing it. Everything here is a compile-time constant and holds no state.
 */
package com.dallatia.rxcam.viewidget;

/**
 * 页面广播handle
 */
public class Intents {

    /**
     * Live-window actions: playing, hiding and refreshing views, rights errors, PTZ control and
     * channel stepping; 101 and 102 appear out of numeric order but are still distinct values.
     */
    public static final int ACTION_PLAY_VIDEOS_BY_DEVICE_MANAGER = 102;
    public static final int ACTION_SELECTED_SHOWVIEWS_MODE = 101;       //切换View分屏数量
    public static final int ACTION_HIDE_VIDEO_VIEW = 105;
    public static final int ACTION_USER_NO_RIGHT = 106;
    public static final int ACTION_USE_CHANNEL_NO_RIGHT = 107;
    public static final int ACTION_STOP_RELAY_VIDEO = 108;
    public static final int ACTION_REFRESH_VIDEO_VIEW = 109;
    public static final int ACTION_PTZ_TOOL_SHOW = 110;
    public static final int ACTION_PTZ_TOOL_HIDE = 111;
    public static final int ACTION_PTZ_ARROW_UP = 112;
    public static final int ACTION_PTZ_ARROW_DOWN = 113;
    public static final int ACTION_PTZ_ARROW_LEFT = 114;
    public static final int ACTION_PTZ_ARROW_RIGHT = 115;
    public static final int ACTION_PTZ_STOP = 116;
    public static final int ACTION_PLAY_PREVIOUS_CHANNEL = 117;
    public static final int ACTION_PLAY_NEXT_CHANNEL = 118;

    /**
     * Layout and paging actions across all video windows, plus restoring saved data.
     */
    public static final int ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN = 119;
    public static final int ACTION_RESET_ALL_VIDEO_WINDOWS_NORMALSCREEN = 120;
    public static final int ACTION_PLAY_PREVIOUS_PAGE = 121;
    public static final int ACTION_PLAY_NEXT_PAGE = 122;
    public static final int ACTION_RESTORE_DATA = 123;

    /**
     * Playback time-bar actions; 206 and 208 report that a wait or search has finished.
     */
    public static final int ACTION_INIT_DEFAULT_TIME_BAR = 201;
    public static final int ACTION_REFRESH_TIME_BAR_INFO = 202;
    public static final int ACTION_PLAY_IN_PROGRESS = 203;
    public static final int ACTION_RESET_DEFAULT_TIME_BAR = 204;
    public static final int ACTION_REFRESH_TIME_BAR = 205;
    public static final int ACTION_COLOSE_WAIT_DIALOG = 206;
    public static final int ACTION_SEARCH_CHANNEL_DAY = 207;
    public static final int ACTION_SEARCH_DAY_DONE = 208;

    /**
     * Results reported during playback of local recordings.
     */
    public static final int ACTION_LOCAL_PLAY_SUCCESS = 401;
    public static final int ACTION_LOCAL_PLAY_FAIL = 402;
    public static final int ACTION_LOCAL_PLAY_REFRESH_SEEKBAR = 403;
    public static final int ACTION_LOCAL_PLAY_END = 404;

    /**
     * Single code for the point at which every snapshot has been taken.
     */
    public static final int ACTION_SNAPSHOT_ALL_FINISH = 501;

    /**
     * Processing stages 0 to 2, which overlap NET_MSG_CONNECT_START through NET_MSG_CONNECT_FAIL.
     */
    public static final int PROCESS_LOGIN_RESULT = 0;
    public static final int PROCESS_LIVE_RESULT = 1;
    public static final int PROCESS_PLAYBACK_RESULT = 2;

    /**
     * Outcome codes for a password change.
     */
    public static final int ACTION_UPDATE_PASSWD_SUCCESS = 301;
    public static final int ACTION_UPDATE_PASSWD_FAIL = 302;

    /**
     * Network connection lifecycle, values 0 to 3.
     */
    public static final int NET_MSG_CONNECT_START = 0;
    public static final int NET_MSG_CONNECT_SUCCESS = 1;
    public static final int NET_MSG_CONNECT_FAIL = 2;
    public static final int NET_MSG_CONNECT_CLOSED = 3;

    /**
     * Login outcomes, values 4 to 12, including rejection reasons such as IP filtering and user
     * limits.
     */
    public static final int NET_MSG_LOGIN_REQUEST = 4;
    public static final int NET_MSG_LOGIN_SUCCESS = 5;
    public static final int NET_MSG_LOGIN_USER_LOGINED = 6;
    public static final int NET_MSG_LOGIN_NO_USER_NAME = 7;
    public static final int NET_MSG_LOGIN_PASSWORD_ERROR = 8;
    public static final int NET_MSG_LOGIN_FAIL = 9;
    public static final int NET_MSG_LOGIN_NO_RIGHT = 10;
    public static final int NET_MSG_IP_FILTER = 11;
    public static final int NET_MSG_OVER_MAX_USER = 12;

    /**
     * Live preview stream states, values 13 to 21.
     */
    public static final int NET_MSG_PREVIEW_WAIT_LOGIN = 13;
    public static final int NET_MSG_PREVIEW_OPEN_STREAM = 14;
    public static final int NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS = 15;
    public static final int NET_MSG_PREVIEW_OPEN_STREAM_FAIL = 16;
    public static final int NET_MSG_PREVIEW_STREAM_CLOSED = 17;
    public static final int NET_MSG_PREVIEW_DEV_OFF_LIVE = 18;
    public static final int NET_MSG_PREVIEW_DEV_ON_LIVE = 19;
    public static final int NET_MSG_PREVIEW_CLOSE_VIDEO = 20;
    public static final int NET_MSG_PREVIEW_MAX_PREV_NUM_ERR = 21;

    /**
     * Recorded playback stream states, values 22 to 27, ending the NET_MSG sequence.
     */
    public static final int NET_MSG_RECORD_PLAY_CLOSED = 22;
    public static final int NET_MSG_RECORD_PLAY_NO_DATA = 23;
    public static final int NET_MSG_RECORD_PLAY_WAIT_LOGIN = 24;
    public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM = 25;
    public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS = 26;
    public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL = 27;
}
