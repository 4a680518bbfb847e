// Stand-in for the Landi EPT API: byte array out-parameter.

package com.landicorp.android.eptapi.utils;

public class BytesBuffer {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
