// Stand-in for the JieLi stream SDK interface (not served by any registry): a marker; the app
// uses none of its members.
package com.jieli.lib.stream.util;

public interface ICommon {
}
