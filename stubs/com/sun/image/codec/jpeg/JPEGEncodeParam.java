/*
 * Stand-in for com.sun.image.codec.jpeg, which the JDK no longer has (see JPEGCodec).
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam {
	public void setQuality(float quality, boolean forceBaseline);
}
