/*
 * Stand-in for the device's power switches, which exist only on the device: connecting a switch
 * does nothing here.
 */
package com.clouiotech.port.x3a.lib;

public class Switch {

    public static void connect(int number, boolean on) {
    }
}
