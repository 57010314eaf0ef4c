// Stand-in for the server framework (not available from any registry): an object whose
// @ByteSerial fields can be written into a Byter.
package com.me.dmj.core.serialize;

import java.io.IOException;

public interface ByteAble {

	/**
	 * Writes the strictness byte, the class name (and constant name for an enum), then the
	 * @ByteSerial fields, superclass fields first and by id within a class.
	 */
	default Byter byteObj() throws IOException {
		return Byter.write(this);
	}

	/**
	 * A byte written ahead of the fields that tells a reader how strictly to check them.
	 */
	default byte getStrictnessConfig(Class<? extends ByteAble> clazz) {
		return 0;
	}
}
