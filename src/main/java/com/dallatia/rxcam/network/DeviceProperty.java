package com.dallatia.rxcam.network;

/**
 * Device properties, filled by the native getDeviceProperty.
 */
public class DeviceProperty {
}
