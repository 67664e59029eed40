/*
 * Stand-in for com.sun.image.codec.jpeg, which the JDK no longer has: called by
 * JRSRequestProcesser and by JasperReports' JRImageLoader. It hands the work on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec {
	private JPEGCodec() {}

	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
				return new Param();
			}

			public void encode(BufferedImage image) throws IOException {
				encode(image, null);
			}

			public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
				ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam writeParam = writer.getDefaultWriteParam();
				if (param != null) {
					writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					writeParam.setCompressionQuality(((Param)param)._Quality);
				}
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), writeParam);
				ios.flush();
				writer.dispose();
			}
		};
	}

	private static class Param implements JPEGEncodeParam {
		private float _Quality = 0.75f;

		/**
		 * forceBaseline is ignored here, whereas the JDK's old codec used it to keep the
		 * quantization tables within baseline limits.
		 */
		public void setQuality(float quality, boolean forceBaseline) {
			_Quality = quality;
		}
	}
}
