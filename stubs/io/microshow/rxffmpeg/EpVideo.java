// Stand-in for the RxFFmpeg/EpMedia-style editor class this app uses (not served by any
// registry): one input file of an EpEditor job, with its ffmpeg filter text.
package io.microshow.rxffmpeg;

public class EpVideo {
    private final String videoPath;
    private final StringBuilder filters = new StringBuilder();

    public EpVideo(String videoPath) {
        this.videoPath = videoPath;
    }

    String getVideoPath() {
        return videoPath;
    }

    public void addFilter(String filter) {
        filters.append(filter);
    }
}
