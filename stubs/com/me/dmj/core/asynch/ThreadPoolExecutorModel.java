// Stand-in for the server framework (not available from any registry): describes one thread pool
// (name, module, rank, number of partitions = threads, whether idle core threads time out).
package com.me.dmj.core.asynch;

public final class ThreadPoolExecutorModel {

	private final String tpeName;
	private final String tpeModuleName;
	private final int moduleRank;
	private final int maxPartition;
	private final boolean allowCoreThreadTimeOut;

	private ThreadPoolExecutorModel(Builder builder) {
		this.tpeName = builder.tpeName;
		this.tpeModuleName = builder.tpeModuleName;
		this.moduleRank = builder.moduleRank;
		this.maxPartition = builder.maxPartition;
		this.allowCoreThreadTimeOut = builder.allowCoreThreadTimeOut;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public int getMaxPartition() {
		return maxPartition;
	}

	String getTpeName() {
		return tpeModuleName + "-" + tpeName;
	}

	boolean isAllowCoreThreadTimeOut() {
		return allowCoreThreadTimeOut;
	}

	@Override
	public String toString() {
		return getTpeName() + "[rank=" + moduleRank + ", partitions=" + maxPartition + ", coreTimeOut=" + allowCoreThreadTimeOut + "]";
	}

	public static final class Builder {
		private String tpeName;
		private String tpeModuleName;
		private int moduleRank;
		// Unless set, a pool has one partition (one thread) and its idle core thread times out.
		private int maxPartition = 1;
		private boolean allowCoreThreadTimeOut = true;

		private Builder() {
		}

		public Builder setTpeName(String tpeName) {
			this.tpeName = tpeName;
			return this;
		}

		public Builder setTpeModuleName(String tpeModuleName) {
			this.tpeModuleName = tpeModuleName;
			return this;
		}

		public Builder setModuleRank(int moduleRank) {
			this.moduleRank = moduleRank;
			return this;
		}

		public Builder setMaxPartition(int maxPartition) {
			this.maxPartition = Math.max(1, maxPartition);
			return this;
		}

		public Builder setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
			this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
			return this;
		}

		public ThreadPoolExecutorModel build() {
			return new ThreadPoolExecutorModel(this);
		}
	}
}
