package com.port;

/**
 * The device's status LED.
 */
public abstract class LEDManager {

    /**
     * Shows the colour; 0, 0, 0 turns the LED off.
     */
    public abstract void show(int r, int g, int b);
}
