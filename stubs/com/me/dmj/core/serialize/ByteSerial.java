// Stand-in for the server framework (not available from any registry): marks a field that
// ByteAble.byteObj() writes, with its id (ids are per declaring class).
package com.me.dmj.core.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ByteSerial {
	int id();
}
