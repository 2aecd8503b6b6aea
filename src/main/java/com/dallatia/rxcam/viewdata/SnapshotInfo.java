/*
 * Plain public fields that stay 0, null and false until the snapshot code fills them.
 */
package com.dallatia.rxcam.viewdata;

/**
 * One image of a batch snapshot: the channel to take and the file name to write. gotPic marks a
 * slot that holds a channel.
 */
public class SnapshotInfo {
	public int dvrId;
	public int channel;
	public String devName;
	public String imagepath;
	public boolean gotPic;
}
