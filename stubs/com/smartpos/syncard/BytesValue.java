// Stand-in for the zacloud (Verifone) sync-card SDK holder BytesValue: an out parameter the card
// reader fills with bytes.
package com.smartpos.syncard;

public class BytesValue {
    private byte[] data;

    public BytesValue() {
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
