// Stand-in for the Centerm SmartPOS SDK: com.centerm.smartpos.util.Utility.

package com.centerm.smartpos.util;

public class Utility {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
