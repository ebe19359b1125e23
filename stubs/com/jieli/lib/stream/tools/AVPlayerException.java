// Stand-in for the JieLi stream SDK class (not served by any registry): AVPlayer's checked error.
package com.jieli.lib.stream.tools;

public class AVPlayerException extends Exception {
    public AVPlayerException(String message) {
        super(message);
    }
}
