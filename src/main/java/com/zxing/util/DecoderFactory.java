package com.zxing.util;

import com.google.zxing.DecodeHintType;

import java.util.Map;

/**
 * Factory for creating a decoder. This could be extended to perform custom
 * validation.
 * 
 */
public interface DecoderFactory {
	/**
	 * Creates a Decoder with the specified decode hints.
	 * 
	 */
	Decoder createDecoder(Map<DecodeHintType, ?> baseHints);

}
