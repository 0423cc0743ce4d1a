/*
 * A single query: may streaming restart after a live connection drops.
 */
package com.rd.recorder;

/**
 * 直播断开后是否允许重新推流
 */
public interface IAnchor {
    boolean canRepush();
}
