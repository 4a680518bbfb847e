// Stand-in for the zacloud (Verifone) sync-card SDK holder IntValue: an out parameter the card
// reader fills with a number (verify puts the attempts left there).
package com.smartpos.syncard;

public class IntValue {
    private int data;

    public IntValue() {
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
