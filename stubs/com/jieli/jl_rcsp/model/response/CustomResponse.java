// Stand-in for the JieLi RCSP SDK class (not served by any registry): payload of the answer to a custom command.
package com.jieli.jl_rcsp.model.response;

public class CustomResponse {
    private final byte[] data;

    public CustomResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
