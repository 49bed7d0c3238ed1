package com.util;

/**
 * A plain monitor object for wait/notify.
 */
public class Lock {
}
