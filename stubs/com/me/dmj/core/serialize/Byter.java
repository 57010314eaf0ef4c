// Stand-in for the server framework (not available from any registry): the bytes of a ByteAble
// written by ByteAble.byteObj(): a tagged, length-prefixed binary form of its @ByteSerial fields.
package com.me.dmj.core.serialize;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class Byter {

	private static final byte NULL = 0;
	private static final byte STRING = 1;
	private static final byte LONG = 2;
	private static final byte INT = 3;
	private static final byte BOOLEAN = 4;
	private static final byte BYTE = 5;
	private static final byte BYTE_ABLE = 6;
	private static final byte COLLECTION = 7;
	private static final byte OTHER = 8;

	private final byte[] bytes;

	private Byter(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public String toString() {
		return "Byter[" + bytes.length + " bytes]";
	}

	static Byter write(ByteAble byteAble) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bos)) {
			out.writeByte(byteAble.getStrictnessConfig(byteAble.getClass()));
			out.writeUTF(byteAble.getClass().getName());
			if (byteAble instanceof Enum) {
				out.writeUTF(((Enum<?>) byteAble).name());
			}
			List<Class<?>> hierarchy = new ArrayList<>();
			for (Class<?> clazz = byteAble.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
				hierarchy.add(0, clazz);
			}
			for (Class<?> clazz : hierarchy) {
				List<Field> fields = new ArrayList<>();
				for (Field field : clazz.getDeclaredFields()) {
					if (field.isAnnotationPresent(ByteSerial.class)) {
						fields.add(field);
					}
				}
				fields.sort(Comparator.comparingInt(field -> field.getAnnotation(ByteSerial.class).id()));
				for (Field field : fields) {
					field.setAccessible(true);
					out.writeInt(field.getAnnotation(ByteSerial.class).id());
					try {
						writeValue(out, field.get(byteAble));
					} catch (IllegalAccessException e) {
						throw new IOException("could not read " + field, e);
					}
				}
			}
		}
		return new Byter(bos.toByteArray());
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(NULL);
		} else if (value instanceof String) {
			out.writeByte(STRING);
			out.writeUTF((String) value);
		} else if (value instanceof Long) {
			out.writeByte(LONG);
			out.writeLong((Long) value);
		} else if (value instanceof Integer) {
			out.writeByte(INT);
			out.writeInt((Integer) value);
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Byte) {
			out.writeByte(BYTE);
			out.writeByte((Byte) value);
		} else if (value instanceof ByteAble) {
			byte[] nested = ((ByteAble) value).byteObj().bytes;
			out.writeByte(BYTE_ABLE);
			out.writeInt(nested.length);
			out.write(nested);
		} else if (value instanceof Collection || value instanceof Object[]) {
			Collection<?> collection = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			out.writeByte(COLLECTION);
			out.writeInt(collection.size());
			for (Object element : collection) {
				writeValue(out, element);
			}
		} else {
			out.writeByte(OTHER);
			out.writeUTF(String.valueOf(value));
		}
	}
}
