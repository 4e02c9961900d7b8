/*
 * Holds one boolean that can be read and changed after construction; the no-argument constructor
 * starts it false.
 */
package com.alvero.files;

public class MutableBoolean {

	private boolean flag;

	public MutableBoolean(final boolean flag) {
		this.flag = flag;
	}

	public MutableBoolean() {
		this(false);
	}

	public void setFlag(final boolean b) {
		flag = b;
	}

	public boolean getFlag() {
		return flag;
	}

	@Override
	public String toString() {
		return Boolean.toString(flag);
	}
}
