// Stand-in for the Landi EPT API: int out-parameter.

package com.landicorp.android.eptapi.utils;

public class IntegerBuffer {

    private int data;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
