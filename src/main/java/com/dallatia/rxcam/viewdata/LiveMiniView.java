/*
 * Plain data holder for one live-view mini window that adds, on top of MiniView, the device it
 * shows, its slot position and a stream-type label, all set and read through plain getters and
 * setters.
 */
package com.dallatia.rxcam.viewdata;

import com.dallatia.rxcam.db.EyeHomeDevice;

/**
 * 直播中小窗口View对应的类
 */
public class LiveMiniView extends MiniView{

    private EyeHomeDevice dev;

    /**
     * Starts at -1 until setPosition assigns a slot.
     */
    private int position = -1;

    //码流类型
    private String streamType = "流畅";

    public EyeHomeDevice getDev() {
        return dev;
    }

    public int getPosition() {
        return position;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setDev(EyeHomeDevice dev) {
        this.dev = dev;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

}
