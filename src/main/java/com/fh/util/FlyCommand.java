package com.fh.util;

/**
 * Marker interface of the flight-control screens. It declares no members.
 */
public interface FlyCommand {
}
