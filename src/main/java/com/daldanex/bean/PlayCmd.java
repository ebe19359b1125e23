package com.daldanex.bean;

/**
 * Music player commands, sent as the Serializable extra "CMD" of the com.RxDrone.MUSCIPLAY_BROADCAST
 * broadcast.
 */
public class PlayCmd {

    public enum Type {
        /** The song played to its end and the player is back at its start. */
        start_raw
    }
}
