// Stand-in for the SZZT SDK: slot settings handed to SmartCardReader.setSlotInfo.

package com.szzt.sdk.device.card;

public class SmartCardSlotInfo {

    public int power;
}
