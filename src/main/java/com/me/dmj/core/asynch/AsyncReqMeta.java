/*
 * Records the lifecycle of one asynchronous request, from the producing thread and request time,
 * through the partition, topic lineage, offset and consumer thread it is later given, to its
 * processing start and finish times. Fixed values are set in the constructor, and the rest are
 * set-once fields kept at -1 or null until their package-private setters run. Each setter rejects
 * a second assignment and mirrors its value into one JSONObject that is built up as the fields
 * arrive. reset() clears the set-once fields and their JSON keys so the same instance can be
 * filled again. toJson() adds the producer's metadata and the current lag before returning that
 * object.
 */
package com.me.dmj.core.asynch;

import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.json.JSONObject;

public final class AsyncReqMeta implements JsonType {
	/**
	 * Holds -1 while unset; reset(false) in the constructor puts -1 in place of Java's default 0,
	 * which setPartition would otherwise treat as already set.
	 */
	private int partition;
	
	private long consumerThreadId;
	
	private final long requestedAt;
	private String topicLineage;				
	private AsyncReqMeta producerMeta;						
	private final long producerThreadId;
	private final AsyncOriginMeta asyncOriginMeta;
	
	private long producedOffsetId;

	private String metaIdentifier;
	private String threadMetaIdentifier;

	private long processingStartedAt;
	private long processingFinishedAt;
	
	private Long totalDuration;
	
	private final ThreadPoolExecutorModel tpeModel;
	
	/**
	 * Null means the switch was never decided, which is distinct from false; isDynamicSwitch()
	 * reports both as false.
	 */
	private Boolean isDynamicSwitch;
	private String dynamicSwitchId;
	
	/**
	 * Shared by every setter and returned directly by toJson(), so callers that change the
	 * returned object change this instance's JSON.
	 */
	private final JSONObject toJson;
	
	AsyncReqMeta(ThreadPoolExecutorModel tpeModel, long producerThreadId, 
				StackTraceElement[] producerOrigin) {
		DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generating AsyncReqMeta");
		AerApi aerApi = DmFactoryProvider.getSingletonInstance(DmFactoryKeys
				.getInstance().aerApi);
		this.tpeModel = tpeModel;
										
		this.requestedAt = System.currentTimeMillis();
		this.producerThreadId = producerThreadId;
		this.asyncOriginMeta = aerApi.generateAsyncOriginMeta(producerOrigin);
		
		this.toJson = new JSONObject();
		this.toJson.put("requestedAt", this.requestedAt);
		this.toJson.put("tpeModel", tpeModel.getTpeName());
		this.toJson.put("producerThreadId", this.producerThreadId);
		this.toJson.put("requestedAtStr", 
				DmjUtil.longDateToString(this.requestedAt));	

		if (this.asyncOriginMeta != null) {
			this.toJson.put("asyncOriginMeta", this.asyncOriginMeta.toJson());
		}
		
		// The JSON holds only constructor keys at this point, so no keys are removed; the call
		// just sets the -1 and null sentinels that the setters check.
		reset(false);
		DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generated AsyncReqMeta");
	}
	
	
	public int getPartition() {
		return partition;
	}
	void setPartition(int partition) {
		// Allows exactly one assignment per reset and rejects -1 itself, because -1 is the marker
		// for "unset".
		if (this.partition != -1 || partition == -1) {
			throw new RuntimeException("partition cannot be changed");
		}
		this.partition = partition;
		
		this.toJson.put("partition", partition);
	}
	
	
	/**
	 * With removeKeys true, the JSON keys of every set-once field are removed, including derived
	 * ones such as the duration strings and lag, so stale values do not survive into the next use.
	 */
	private void reset(boolean removeKeys) {
		this.partition = -1;
		
		this.topicLineage = null;
		this.producerMeta = null;
		this.metaIdentifier = null;
		this.producedOffsetId = -1;

		this.consumerThreadId = -1;
		this.dynamicSwitchId = null;
		this.isDynamicSwitch = null;
		
		this.processingStartedAt = -1;
		this.processingFinishedAt = -1;
		
		this.totalDuration = null;
		
		this.threadMetaIdentifier = null;
		
		if (removeKeys) {
			this.toJson.remove("partition");
			this.toJson.remove("topicLineage");
			this.toJson.remove("producerMeta");
			this.toJson.remove("producedOffsetId");
			this.toJson.remove("consumerThreadId");
			
			this.toJson.remove("metaIdentifier");
			this.toJson.remove("threadMetaIdentifier");
			
			this.toJson.remove("processingStartedAt");
			this.toJson.remove("processingStartedAtStr");
			this.toJson.remove("processingFinishedAt");
			
			this.toJson.remove("totalDuration");
			this.toJson.remove("processingDuration");
			this.toJson.remove("totalDurationStr");
			this.toJson.remove("processingDurationStr");
			
			this.toJson.remove("isDynamicSwitch");
			this.toJson.remove("dynamicSwitchId");
			
			this.toJson.remove("lagDuration");
			this.toJson.remove("lagDurationStr");
		}		
	}
	
	void reset() {
		reset(true);
	}

	void setConsumerThreadId(long consumerThreadId) {
		// Zero and negative ids are rejected as well as reassignment; once set, the id feeds the
		// thread-level identifier.
		if (this.consumerThreadId != -1 || consumerThreadId <= 0) {
			throw new RuntimeException("consumerThreadId cannot be changed");
		}
		this.consumerThreadId = consumerThreadId;
		
		this.toJson.put("consumerThreadId", this.consumerThreadId);
		
		regenerateMetaIdentifier();
	}

	public long getRequestedAt() {
		return requestedAt;
	}

	public String getTopicLineage() {
		return topicLineage;
	}

	void setTopicLineage(String topicLineage) {
		// Both the current and the new value are tested with DmjUtil.isStringEmpty, so an empty
		// lineage can neither be set nor block a later set.
		if (!DmjUtil.isStringEmpty(this.topicLineage) || 
				DmjUtil.isStringEmpty(topicLineage)) {
			throw new RuntimeException("topicLineage cannot be changed");
		}
		this.topicLineage = topicLineage;
		
		this.toJson.put("topicLineage", this.topicLineage);
	
		regenerateMetaIdentifier();
	}

	public AsyncReqMeta getProducerMeta() {
		return producerMeta;
	}
		
	//producerMeta's consumerThreadId must be equal to this.producerThreadId.
	void setProducerMeta(AsyncReqMeta producerMeta) {
		if (producerMeta.consumerThreadId != this.producerThreadId) {
			throw new RuntimeException(MessageFormat.format(
					"producerMeta.consumerThreadId => {0}, is not equal to this.producerThreadId {1}", 
					producerMeta.consumerThreadId, this.producerThreadId));
		}
		
		//Producer is not added to the jsonObject here; toJson method adds it.
		this.producerMeta = producerMeta;
	}

	public long getProducedOffsetId() {
		return producedOffsetId;
	}
	void setProducedOffsetId(long producedOffsetId) {
		if (this.producedOffsetId != -1 || producedOffsetId <= 0) {
			throw new RuntimeException("producedOffsetId cannot be changed");
		}
		this.producedOffsetId = producedOffsetId;
		
		this.toJson.put("producedOffsetId", this.producedOffsetId);
		
		regenerateMetaIdentifier();
	}

	public long getProcessingStartedAt() {
		return processingStartedAt;
	}

	void setProcessingStartedAt(long processingStartedAt) {
		if (this.processingStartedAt != -1 || processingStartedAt <= 0) {
			throw new RuntimeException("processingStartedAt cannot be changed");
		}
		this.processingStartedAt = processingStartedAt;
		
		this.toJson.put("processingStartedAt", this.processingStartedAt);
		this.toJson.put("processingStartedAtStr", 
				DmjUtil.longDateToString(this.processingStartedAt));
	}

	public long getProcessingFinishedAt() {
		return processingFinishedAt;
	}
	
	public Long getTotalDuration() {
		return totalDuration;
	}

	void setProcessingFinishedAt(long processingFinishedAt) {
		if (this.processingFinishedAt != -1 || processingFinishedAt <= 0) {
			throw new RuntimeException("processingFinishedAt cannot be changed");
		}
		this.processingFinishedAt = processingFinishedAt;
	
		this.toJson.put("processingFinishedAt", processingFinishedAt);
		
		// Total time is counted from the request, while processing time is counted from
		// processingStartedAt. For example, with requestedAt 1000, started 1500 and finished 1800,
		// the total is 800 and processing is 300.
		this.totalDuration = this.processingFinishedAt - this.requestedAt;
		long processingDuration = this.processingFinishedAt - this.processingStartedAt;
		
		this.toJson.put("totalDuration", this.totalDuration);
		this.toJson.put("processingDuration", processingDuration);
		this.toJson.put("totalDurationStr", DmjUtil.formatDurationMS(this.totalDuration));
		this.toJson.put("processingDurationStr", DmjUtil.formatDurationMS(processingDuration));
	}
	
	public AsyncOriginMeta getAsyncOriginMeta() {
		return asyncOriginMeta;
	}

	@Override
	public JSONObject toJson() {
		if (this.producerMeta != null) {
			// A request that is its own producer is written as "self" so that toJson() does not
			// call itself without end.
			if (this.producerMeta == this) {
				this.toJson.put("producerMeta", "self");
			} 
			else {
				this.toJson.put("producerMeta", this.producerMeta.toJson());
			}
		}
		
		//Lag time can be current time or processingStarted
		long effectiveLagProcStarted = (this.processingStartedAt > 0 ?
				this.processingStartedAt : System.currentTimeMillis());
		
		// Before processing starts, the lag is measured up to the current time, so repeated calls
		// give growing values. After processing starts, the lag is fixed; for example, requestedAt
		// 1000 and started 1500 give 500.
		long lagDuration = effectiveLagProcStarted - this.requestedAt;
		
		this.toJson.put("lagDuration", lagDuration);
		this.toJson.put("lagDurationStr", DmjUtil.formatDurationMS(lagDuration));
		
		return this.toJson;
	}
	
	@Override
	public String toString() {
		return DmjUtil.getPrettyJSON(toJson());
	}

	private void regenerateMetaIdentifier() {
		// If lineage is "t1", offset is 42 and the consumer thread is 7, this produces "t1_42" and
		// "t1_42_7". Parts that are still unset appear as "null" or -1, for example "null_-1".
		this.metaIdentifier = String.valueOf(this.topicLineage) + "_" 
				+ this.producedOffsetId;
		this.threadMetaIdentifier = this.metaIdentifier + "_" 
				+ this.consumerThreadId;
		
		this.toJson.put("metaIdentifier", this.metaIdentifier);
		this.toJson.put("threadMetaIdentifier", this.threadMetaIdentifier);
	}
	
	public String getMetaIdentifier() {
		// This is called only for its side effect: it rebuilds both identifiers when they are null
		// but lineage and offset are present.
		getThreadMetaIdentifier();
		return metaIdentifier;
	}

	public String getThreadMetaIdentifier() {
		//Regenerate the identifiers lazily if they are missing while lineage and offset are available.
		if ((this.metaIdentifier == null || this.threadMetaIdentifier == null) && 
				this.topicLineage != null && this.producedOffsetId > 0) {
			regenerateMetaIdentifier();
		}
		
		return threadMetaIdentifier;
	}
	
	public ThreadPoolExecutorModel getTpeModel() {
		return tpeModel;
	}
	
	public boolean isDynamicSwitch() {
		return (this.isDynamicSwitch != null 
				&& this.isDynamicSwitch.booleanValue());
	}
	
	void setIsDynamicSwitch(boolean isDynamicSwitch, String dynamicSwitchId) {
		// The flag and its id are set together, once. Because the flag becomes non-null after the
		// first call, a second call is rejected even when the id passed was null. org.json's put
		// drops the dynamicSwitchId key when the value is null.
		if (this.isDynamicSwitch != null || this.dynamicSwitchId != null 
				) {
			throw new RuntimeException("isDynamicSwitch cannot be changed");
		}
		this.isDynamicSwitch = isDynamicSwitch;
		this.dynamicSwitchId = dynamicSwitchId;
		
		this.toJson.put("isDynamicSwitch", this.isDynamicSwitch);
		this.toJson.put("dynamicSwitchId", this.dynamicSwitchId);
	}
}
