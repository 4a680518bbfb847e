/*
 * Input values for card writes and clears, passed together with a ReadCard into BlueRW's
 * writeRfCard and clearRfCard.
 */
package com.taldalin.hybrid.pos.plugin;

public class WriCard {
    public int cardType;
	public String cardNum;
	public int buyCount;
	public long amount;
    public String wriParm;
    public String parmSetParm;
    public String changeMeterParm;
    public String checkBadParm;
    public String dateTime;
    public String workNum;
	public String serverIP;
}
