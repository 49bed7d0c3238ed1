/*
 * Static access point holding one LinkManager and one SwitchManager that the whole process shares.
 * It also gives the serial number that the scanner and LED code use to tell device families apart.
 */
package com.port;

import android.os.Build;

/**
 * Entry to what the device provides: its serial number, its links and its power switches.
 */
public class Adapt {

    private static final LinkManager linkManager = new LinkManager();
    private static final SwitchManager switchManager = new SwitchManager();

    /**
     * The device's serial number; "8200..." devices differ from the others in their scanner and LED.
     */
    public static String getSN() {
        return Build.SERIAL;
    }

    public static LinkManager getLinkmanagerInstance() {
        return linkManager;
    }

    public static SwitchManager getSwitchmanagerInstance() {
        return switchManager;
    }
}
