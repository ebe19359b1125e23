// Stand-in for the JieLi RCSP SDK class (not served by any registry): base of a function that runs over an RCSP link.
package com.jieli.jl_rcsp.impl;

public class BasicFunction {
    protected final String tag = getClass().getSimpleName();
    protected final RcspOpImpl mRcspOp;

    public BasicFunction(RcspOpImpl rcspOp) {
        mRcspOp = rcspOp;
    }

    public void destroy() {
    }
}
