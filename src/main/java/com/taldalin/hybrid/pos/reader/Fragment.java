/*
 * Mutable record of one run of differing bytes, as built by FragmentUtil.FindFragment.
 */
package com.taldalin.hybrid.pos.reader;

/**
 * 一段需要写入的连续字节：offset、length 以字节计，hexString 为这段要写入的数据
 */
public class Fragment {
    public int offset;
    public int length;
    public String hexString;
}
