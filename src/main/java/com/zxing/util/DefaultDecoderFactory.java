/*
 * Creates a MultiFormatReader configured with the given hints, e.g. a QR-only format set, and
 * wraps it in a Decoder.
 */
package com.zxing.util;

import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.Map;

/**
 * 按给定的解码参数创建MultiFormatReader解码器
 */
public class DefaultDecoderFactory implements DecoderFactory {
	@Override
	public Decoder createDecoder(Map<DecodeHintType, ?> baseHints) {
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(baseHints);
		return new Decoder(reader);
	}
}
