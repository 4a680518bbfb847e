/*
 * Immutable Serializable value that pairs a page address with the full class name of the
 * native-method class for that page; the constructor sets both once, and the getters only read
 * them.
 */
package com.taldalin.hybrid.plugin;

import java.io.Serializable;

/**
 * 页面参数：要打开的页面地址及页面可调用的本地方法类名。
 */
public class H5Param implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 页面地址 */
    private final String url;

    /** 本地方法类的完整类名 */
    private final String nativeClassName;

    public H5Param(String url, String nativeClassName) {
        this.url = url;
        this.nativeClassName = nativeClassName;
    }

    public String getUrl() {
        return url;
    }

    public String getNativeClassName() {
        return nativeClassName;
    }
}
