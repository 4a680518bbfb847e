/*
 * Mutable holder whose public value field carries one object between callers.
 */
package com.taldalin.hybrid.service;

/**
 * 值包装类，当使用javascript中的值类型传递时，不能很好的支持，故引入了这种方式
 * 使用的范围不大。
 * 
 */
class ValueWrapper{
	public Object value;
}
