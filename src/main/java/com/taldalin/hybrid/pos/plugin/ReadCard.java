/*
 * Mutable holder for the outcome of a card operation: the raw response as text, bytes and length,
 * plus card and meter fields. CTCAReader passes one instance into BlueRW's read, write and clear
 * calls. Every field starts at null or 0 until something assigns it, so readers of these fields
 * must allow for unset values.
 */
package com.taldalin.hybrid.pos.plugin;

/**
 * 读卡信息返回结构
 */
public class ReadCard {
    /**
     * 通信指令返回字符
     */
    public String strRecv;
    /**
     * 通信指令返回字节
     */
    public byte[] byRecv;
    /**
     * 通信指令返回数据长度
     */
    public int intRecv;

    /**
     * 读卡状态
     */
    public int IsRfOrCpu;

    /**
     * 卡版本号
     */
    public String strVer;

    /**
     * 卡号
     */
    public String cardNum;
    /**
     * 卡类型
     */
    public String cardType;
    /**
     * 历史气量
     */
    public String hisGasParm;

    /**
     * 剩余气量
     */
    public String remainAmount;

    /**
     * 气价
     */
    public String priceParm;

    /**
     * 状态(0:正常,1:未知,2:卡锁定)
     */
    public String stateParm;

    /**
     * 表内号
     */
    public String meterParm;

    /**
     * 表级别
     */
    public String meterPriParm;

    /**
     * 用户编号
     */
    public String workNum;

    /**
     * 累计购气次数
     */
    public int buyCount;

    /**
     * 时间/年月日
     */
    public String dateParm;

    /**
     * 时间/星期时分秒
     */
    public String cardDate;

    /**
     * 卡校验位数
     */
    public String checkParm;

    /**
     * Integer form of the card type, kept separately from the String cardType above.
     */
    public int intCardType;

    public int isND;

    /**
     * 新气价
     */
    public String newPriParm;
    
    /**
     * M1累计气量
     */
    public String LjGasAmount;
    /**
     * Kept as text, like most values here, unlike buyCount, which is an int.
     */
    public String LjGasCount;

    /**
     * 集团用气累计
     */
    public String JTLJParm;

    /***************** 全国  **********/
    //卡检
    public int IsCardChackBad;
    //卡到期年月
    public String cardCheckYear;
    public String cardCheckDay;
    public String cardBadYear;
    public String cardBadDay;
    //卡告警气量1
    public String cardWarnQL1;
    //卡告警气量2
    public String cardWarnQL2;
    //表检
    public int IsMeterChackBad;
    //表检到期时间(年)
    public String meterCheckYear;
    public String meterBadYear;
    //表检告警气量1
    public String meterWarnQL1;
    //表检告警气量2
    public String meterWarnQL2;
    //表透支气量
    public String meterTZQL;
    //上次欠费量
    public String meterLastTZQL;
    //上次欠费日期
    public String meterLastTZDate;

}
