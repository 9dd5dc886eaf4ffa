package com.elsavan.android.utils;

/**
 * Mutable int holder; getVal and setVal lock on the instance.
 */
public class Int {
	private int mValue = 0;
	
	public Int(int i) { mValue = i; }
	public Int() { mValue = 0; }
	
	public synchronized int getVal() { return mValue; }
	public synchronized int setVal(int v) { mValue = v; return v; }
	/**
	 * The read and the write hold the same lock, so concurrent steps are not lost.
	 */
	public synchronized int inc(int v) { return setVal(mValue + v); }
	public int inc() { return inc(1); }
	public int dec(int v) { return inc(-v); }
	public int dec() { return dec(1); }
	
	/**
	 * The hash follows the current value, so it changes whenever the value does.
	 */
	@Override
	public int hashCode() {
		return mValue;
	}
}
