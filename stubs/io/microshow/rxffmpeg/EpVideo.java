// Stand-in for the RxFFmpeg/EpMedia-style editor class this app uses (not served by any
// registry): one input file of an EpEditor job.
package io.microshow.rxffmpeg;

public class EpVideo {
    private final String videoPath;

    public EpVideo(String videoPath) {
        this.videoPath = videoPath;
    }

    String getVideoPath() {
        return videoPath;
    }

    /** Filters need ffmpeg; the jobs that would apply them report onFailure, so none is kept. */
    public void addFilter(String filter) {
    }
}
