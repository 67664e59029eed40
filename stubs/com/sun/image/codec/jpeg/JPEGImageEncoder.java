/*
 * Stand-in for com.sun.image.codec.jpeg, which the JDK no longer has (see JPEGCodec).
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);
	public void encode(BufferedImage image) throws IOException;
	public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException;
}
