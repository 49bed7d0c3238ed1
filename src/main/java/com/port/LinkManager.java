/*
 * Keeps one Link for each port name, so every caller of a port shares the same object. Every name
 * gets a SerialLink, and synchronized stops two threads from creating two links for the same port.
 */
package com.port;

import app.device.io.SerialLink;

import java.util.HashMap;

/**
 * Hands out the link of a port, one per port name.
 */
public class LinkManager {

    private final HashMap<String, Link> links = new HashMap<>();

    public synchronized Link getLink(String portName) {
        Link link = links.get(portName);
        if (link == null) {
            link = new SerialLink();
            links.put(portName, link);
        }
        return link;
    }
}
