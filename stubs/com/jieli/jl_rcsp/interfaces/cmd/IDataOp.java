// Stand-in for the JieLi RCSP SDK interface (not served by any registry): a bean read from and written to bytes.
package com.jieli.jl_rcsp.interfaces.cmd;

public interface IDataOp {
    /**
     * Returns the number of bytes read.
     */
    int parse(byte[] data);

    byte[] toData();
}
