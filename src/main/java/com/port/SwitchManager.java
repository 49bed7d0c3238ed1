/*
 * enable has an empty body, so any port name, null included, is accepted.
 */
package com.port;

/**
 * Powers a port's module. No switch number is known for a port name, so enable leaves the
 * switches as they are.
 */
public class SwitchManager {

    public void enable(String portName) {
    }
}
