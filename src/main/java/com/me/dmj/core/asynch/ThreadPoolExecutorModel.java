/*
 * Describes one thread pool configuration and hands out its executors. A Builder collects the
 * settings; newBuilder seeds it with defaults and toBuilder copies them from an existing model.
 * build passes the builder through the aerApi factory singleton's preProcessTpeBuilder and
 * constructs the model from whatever builder comes back. The constructor snapshots the settings
 * into a JSON object and a pretty-printed string, and getExecutor later adds the created executor
 * to both. ExecutionService reads the partition count, module name, rank and flags to route and
 * switch requests.
 */
package com.me.dmj.core.asynch;

import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Immutable pool settings plus a lazily created executor per partition; toString and toJson reflect
 * the state at construction until an executor is set.
 */
public final class ThreadPoolExecutorModel implements JsonType{
	private String toStr;
	private final TimeUnit unit;
	private final String tpeName;
	private final int moduleRank;
	private final int maxPartition;
	private final int corePoolSize;
	private final long keepAliveTime;
	private final int maximumPoolSize;
	private final JSONObject toStrJson;
	private final String tpeModuleName;
	/**
	 * Guarded by the synchronized getExecutor. A null executor from the factory is stored as well,
	 * so the next call for that partition asks the factory again.
	 */
	private final HashMap<Integer,DmThreadPoolExecutor> dmTpes=new HashMap<>();
	private final boolean isDynamicUse;
	private final boolean allowCoreThreadTimeOut;
	
	/**
	 * A null builder gives a model made entirely of defaults.
	 */
	private ThreadPoolExecutorModel(Builder b) {
		boolean isNull=b==null;
		this.unit = !isNull?b.getUnit():getDefaultUnit();
		this.tpeName = !isNull?b.getTpeName():getDefaultTpeName();
		this.moduleRank = !isNull?b.getModuleRank():getDefaultModuleRank();
		this.corePoolSize = !isNull?b.getCorePoolSize():getDefaultCorePoolSize();
		this.maxPartition = !isNull?b.getMaxPartition():getDefaultMaxPartition();
		this.keepAliveTime = !isNull?b.getKeepAliveTime():getDefaultKeepAliveTime();
		this.tpeModuleName = !isNull?b.getTpeModuleName():getDefaultTpeModuleName();
		this.maximumPoolSize = !isNull?b.getMaximumPoolSize():getDefaultMaximumPoolSize();
		this.isDynamicUse = !isNull?b.isDynamicUse():getDefaultDynamicUse();
		this.allowCoreThreadTimeOut = !isNull?b.isAllowCoreThreadTimeOut():getDefaultAllowCoreThreadTimeOut();
		this.toStrJson=new JSONObject();
		toStrJson.put("tpeName", tpeName);
		// The unit must be non-null, because its name is written into the snapshot.
		toStrJson.put("unit", this.unit.name());
		toStrJson.put("corePoolSize", this.corePoolSize);
		toStrJson.put("maxPartition", this.maxPartition);
		toStrJson.put("tpeModuleName", this.tpeModuleName);
		toStrJson.put("keepAliveTime", this.keepAliveTime);
		toStrJson.put("maximumPoolSize", this.maximumPoolSize);
		toStrJson.put("isDynamicUse", this.isDynamicUse);
		toStrJson.put("allowCoreThreadTimeOut", this.allowCoreThreadTimeOut);
		// The string is built here and again in getExecutor, so toString only returns a field.
		toStr=DmjUtil.getPrettyJSON(toStrJson);
	}
	
	public TimeUnit getUnit() {
		return unit;
	}

	public String getTpeName() {
		return tpeName;
	}

	public int getModuleRank() {
		return moduleRank;
	}

	public int getMaxPartition() {
		return maxPartition;
	}
	
	public int getCorePoolSize() {
		return corePoolSize;
	}
	
	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public String getTpeModuleName() {
		return tpeModuleName;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	/**
	 * Created on the first call for a partition and reused for that partition afterward.
	 */
	public synchronized DmThreadPoolExecutor getExecutor(int mappedPartition) {
		// Because the method is synchronized, concurrent first calls for one partition create a
		// single executor.
		DmThreadPoolExecutor dmTpe=dmTpes.get(mappedPartition);
		if(dmTpe==null) {
			dmTpe=DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi).getExecutor(this, mappedPartition);
			// The dmTpe key holds only the most recently created executor, so with several
			// partitions the snapshot shows only the last one.
			this.toStrJson.put("dmTpe", (dmTpe==null)?"null":dmTpe.toString());
			toStr=DmjUtil.getPrettyJSON(toStrJson);
			DmThreadPoolExecutor.LOGGER.log(Level.INFO, "created TPE Model : {0}", this);
			dmTpes.put(mappedPartition, dmTpe);
		}
		return dmTpe;
	}


	/**
	 * When true, ExecutionService neither caches this model's executors nor assigns them
	 * partitions; it passes -1 instead.
	 */
	public boolean isDynamicUse() {
		return isDynamicUse;
	}

	public boolean isAllowCoreThreadTimeOut() {
		return allowCoreThreadTimeOut;
	}

	public static Builder newBuilder(){
		return new Builder(null);
	}
	/**
	 * Copies every setting, so a variant can be built without changing this model.
	 */
	public Builder toBuilder(){
		return new Builder(this);
	}

	/**
	 * A mutable builder with no synchronization; each setter returns the same builder so calls can
	 * be chained.
	 */
	public static final class Builder{
		private TimeUnit unit;
		private String tpeName;
		private int moduleRank;
		private int maxPartition;
		private int corePoolSize;
		private long keepAliveTime;
		private int maximumPoolSize;
		private String tpeModuleName;
		private boolean isDynamicUse;
		private boolean allowCoreThreadTimeOut;

		/**
		 * A null model seeds the defaults that newBuilder relies on.
		 */
		private Builder(ThreadPoolExecutorModel model){
			boolean isNull=model==null;
			this.unit = !isNull?model.getUnit():getDefaultUnit();
			this.tpeName = !isNull?model.getTpeName():getDefaultTpeName();
			this.moduleRank = !isNull?model.getModuleRank():getDefaultModuleRank();
			this.maxPartition = !isNull?model.getMaxPartition():getDefaultMaxPartition();
			this.corePoolSize = !isNull?model.getCorePoolSize():getDefaultCorePoolSize();
			this.keepAliveTime = !isNull?model.getKeepAliveTime():getDefaultKeepAliveTime();
			this.maximumPoolSize = !isNull?model.getMaximumPoolSize():getDefaultMaximumPoolSize();
			this.tpeModuleName = !isNull?model.getTpeModuleName():getDefaultTpeModuleName();
			this.isDynamicUse = !isNull?model.isDynamicUse():getDefaultDynamicUse();
			this.allowCoreThreadTimeOut = !isNull?model.isAllowCoreThreadTimeOut():getDefaultAllowCoreThreadTimeOut();
		}

		/**
		 * These private getters are read by the enclosing model's constructor.
		 */
		private int getModuleRank() {
			return moduleRank;
		}
		
		private int getCorePoolSize() {
			return corePoolSize;
		}
		private long getKeepAliveTime() {
			return keepAliveTime;
		}
		private int getMaximumPoolSize() {
			return maximumPoolSize;
		}
		private boolean isDynamicUse() {
			return isDynamicUse;
		}
		private boolean isAllowCoreThreadTimeOut() {
			return allowCoreThreadTimeOut;
		}
		public TimeUnit getUnit() {
			return unit;
		}

		public String getTpeName() {
			return tpeName;
		}

		public int getMaxPartition() {
			return maxPartition;
		}
		
		public String getTpeModuleName() {
			return tpeModuleName;
		}
		
		public Builder setUnit(TimeUnit unit) {
			this.unit = unit;
			return this;
		}

		public Builder setTpeName(String tpeName) {
			this.tpeName = tpeName;
			return this;
		}

		public Builder setModuleRank(int moduleRank) {
			this.moduleRank = moduleRank;
			return this;
		}
		
		public Builder setMaxPartition(int maxPartition) {
			this.maxPartition = maxPartition;
			return this;
		}

		public Builder setCorePoolSize(int corePoolSize) {
			this.corePoolSize = corePoolSize;
			return this;
		}

		public Builder setKeepAliveTime(long keepAliveTime) {
			this.keepAliveTime = keepAliveTime;
			return this;
		}

		public Builder setMaximumPoolSize(int maximumPoolSize) {
			this.maximumPoolSize = maximumPoolSize;
			return this;
		}
		
		public Builder setTpeModuleName(String tpeModuleName) {
			this.tpeModuleName = tpeModuleName;
			return this;
		}
		
		public Builder setDynamicUse(boolean isDynamicUse) {
			this.isDynamicUse = isDynamicUse;
			return this;
		}
		
		public Builder setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
			this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
			return this;
		}
		/**
		 * The preprocessor may change or replace the builder, and a null result gives a model made
		 * entirely of defaults.
		 */
		public ThreadPoolExecutorModel build(){
			Builder tpeb=DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi).preProcessTpeBuilder(this);
			return new ThreadPoolExecutorModel(tpeb);
		}
	}

	@Override
	public String toString() {
		return toStr;
	}

	@Override
	public JSONObject toJson() {
		// Returns the live snapshot rather than a copy, so a later getExecutor call changes what
		// callers already hold.
		return toStrJson;
	}
	

	/**
	 * Keep-alive time is measured in seconds by default.
	 */
	private static TimeUnit getDefaultUnit() {
		return TimeUnit.SECONDS;
	}

	private static String getDefaultTpeName() {
		return null;
	}

	//(Integer.MAX) value will be the minimum priority
	//lower the value from this, higher will be the priority
	private static int getDefaultModuleRank() {
		return Integer.MAX_VALUE;
	}

	/**
	 * With one partition, ExecutionService sends every request to partition 0.
	 */
	private static int getDefaultMaxPartition() {
		return 1;
	}
	private static int getDefaultCorePoolSize() {
		return 1;
	}
	private static long getDefaultKeepAliveTime() {
		return 1;
	}
	private static String getDefaultTpeModuleName() {
		return null;
	}
	private static int getDefaultMaximumPoolSize() {
		return 1;
	}
	private static boolean getDefaultDynamicUse() {
		return false;
	}
	private static boolean getDefaultAllowCoreThreadTimeOut() {
		// True by default, so wakeUpThreadPoolsWithCoreTimeOutAllowed covers a model unless the
		// model turns this off.
		return true;
	}
}
