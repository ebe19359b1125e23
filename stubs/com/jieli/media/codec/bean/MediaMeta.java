// Stand-in for the JieLi media codec class (not served by any registry): the description handed
// back with a converted frame; the app only passes it through, so it carries nothing here.
package com.jieli.media.codec.bean;

public class MediaMeta {
}
