// Stand-in for the server framework (not available from any registry): a named key under which
// an implementation class of T is registered with DmFactoryProvider.
package com.me.dmj.core.factory;

import java.util.Objects;

public final class DmFactoryKey<T> {

	private final Class<T> type;
	private final String keyName;

	private DmFactoryKey(Builder<T> builder) {
		this.type = builder.type;
		this.keyName = builder.keyName;
	}

	public static <T> Builder<T> newBuilder(Class<T> type) {
		return new Builder<>(type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DmFactoryKey)) {
			return false;
		}
		DmFactoryKey<?> other = (DmFactoryKey<?>) obj;
		return Objects.equals(type, other.type) && Objects.equals(keyName, other.keyName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, keyName);
	}

	@Override
	public String toString() {
		return keyName + "(" + (type == null ? null : type.getName()) + ")";
	}

	public static final class Builder<T> {
		private final Class<T> type;
		private String keyName;

		private Builder(Class<T> type) {
			this.type = type;
		}

		public Builder<T> setKeyName(String keyName) {
			this.keyName = keyName;
			return this;
		}

		public DmFactoryKey<T> build() {
			return new DmFactoryKey<>(this);
		}
	}
}
