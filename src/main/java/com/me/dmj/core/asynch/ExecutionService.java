/*
 * Routes asynchronous requests to per-partition thread pools and submits them. Each request names
 * a ThreadPoolExecutorModel. Non-dynamic models take a partition from the request's feed or from
 * the least-loaded partition, and their executors are cached in the singleton's EXECUTOR_MAP.
 * Dynamic models are asked for an executor on every call. All submissions go through the private
 * executeAsynchronously, which links request and executor, builds a RequestContract through the
 * aerApi factory singleton and stores the Future on the request.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.asynch.RequestContract;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.queue.DmjDevCsezQueueListenerHandler;
import com.me.dmj.core.util.DmjUtil;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExecutionService implements DmSingletonIndicator{
	private static final Logger LOGGER=Logger.getLogger("AsyncProcLog");
	private ExecutionService()
	{
		
	}
	/**
	 * Resolves the one instance through the factory, so every static method here shares a single
	 * EXECUTOR_MAP.
	 */
	private static ExecutionService getInstance()
	{
		return DmFactoryProvider.getSingletonInstance(ExecutionService.class);
	}
	/**
	 * Maps each model to its executors keyed by partition. Only non-dynamic models are stored.
	 * Both levels are concurrent maps, so threads agree on one executor per model and partition.
	 */
	private final ConcurrentHashMap<ThreadPoolExecutorModel,ConcurrentHashMap<Integer,DmThreadPoolExecutor>> EXECUTOR_MAP = new ConcurrentHashMap<>();
	
	
	/**
	 * True when the partition's executor has at least one waiting task. A model or partition not
	 * yet in EXECUTOR_MAP gives false, and this check never creates an executor.
	 */
	private static boolean isQueueSizeFull(ThreadPoolExecutorModel id,int partition) {
		Boolean isQueueSizeFull=null;
		try {
			LOGGER.log(Level.INFO, "checking if Queue Size is Full");
			if(getInstance().EXECUTOR_MAP.containsKey(id)) {
				ConcurrentHashMap<Integer, DmThreadPoolExecutor> partitionMap=getInstance().EXECUTOR_MAP.get(id);
				if(partitionMap.containsKey(partition)) {
					isQueueSizeFull=partitionMap.get(partition).getQueue().size()>=1;
				}
			}
		}
		finally {
			if(isQueueSizeFull==null) {
				isQueueSizeFull=false;
			}
			LOGGER.log(Level.INFO, "is Queue Size Full : {0}", isQueueSizeFull);
		}
		return isQueueSizeFull;
	}
	/**
	 * Same lookup as isQueueSizeFull, but it tests for at least one running thread; a missing
	 * model or partition gives false.
	 */
	private static boolean isActiveCountFull(ThreadPoolExecutorModel id,int partition) {
		Boolean isActiveCountFull=null;
		try {
			LOGGER.log(Level.INFO, "checking if Active Count is Full");
			if(getInstance().EXECUTOR_MAP.containsKey(id)) {
				ConcurrentHashMap<Integer, DmThreadPoolExecutor> partitionMap=getInstance().EXECUTOR_MAP.get(id);
				if(partitionMap.containsKey(partition)) {
					isActiveCountFull=partitionMap.get(partition).getActiveCount()>=1;
				}
			}
		}
		finally {
			if(isActiveCountFull==null) {
				isActiveCountFull=false;
			}
			LOGGER.log(Level.INFO, "is Active Count Full : {0}", isActiveCountFull);
		}
		return isActiveCountFull;
	}
	private static DmThreadPoolExecutor getTpe(ThreadPoolExecutorModel execId,Integer partition) {
		ConcurrentHashMap<Integer, DmThreadPoolExecutor> execMap=null;
		try {
			LOGGER.log(Level.INFO, "getting tpe for {0} on {1}",new Object[] {execId,partition});
			// Dynamic models are fetched from the model on each call and never enter EXECUTOR_MAP,
			// so the finally log reports an execMap size of 0 for them.
			if(!execId.isDynamicUse()) {
				if(!getInstance().EXECUTOR_MAP.containsKey(execId)) {
					// putIfAbsent keeps racing threads on one inner map; the containsKey check
					// only avoids allocating a new map when one already exists.
					getInstance().EXECUTOR_MAP.putIfAbsent(execId, new ConcurrentHashMap<>());
				}
				execMap=getInstance().EXECUTOR_MAP.get(execId);
				if(!execMap.containsKey(partition)) {
					// computeIfAbsent runs the factory at most once per key here, and the model's
					// own getExecutor also caches per partition.
					execMap.computeIfAbsent(partition, key->execId.getExecutor(partition));
				}
				return execMap.get(partition);
			}
			else {
				return execId.getExecutor(partition);
			}
		}
		finally {
			LOGGER.log(Level.INFO, "got tpe, getInstance().EXECUTOR_MAP size:{0}, execMap size:{1}",new Object[] {getInstance().EXECUTOR_MAP.size(),execMap==null?0:execMap.size()});
		}
	}
	
	/**
	 * The function is applied only after the busy check, so a skipped call never builds its
	 * request. A partition counts as busy when it has both a running task and a queued one.
	 */
	public static void executeMonotonousAsynchronously(Function<ThreadPoolExecutorModel, AsyncExecReq> asyncExecReqFunction,ThreadPoolExecutorModel execId)throws Exception {
		LOGGER.log(Level.INFO, "execId {0}", execId);
		Long partitionFeed=getPartitionWithLeastLoad(execId);
		// maxPartition must be positive, or the remainder throws ArithmeticException.
		int partition=Long.valueOf(partitionFeed%execId.getMaxPartition()).intValue();
		LOGGER.log(Level.INFO, "chosen Partition :{0}", partition);
		if(isActiveCountFull(execId,partition) && isQueueSizeFull(execId, partition)) {
			//monotonous execution should be processed when its the very first one else return
			LOGGER.log(Level.INFO, "returning as active count is full and queue size is full");
			return;
		}
		LOGGER.log(Level.INFO, "applying function");
		AsyncExecReq aer=asyncExecReqFunction.apply(execId);
		LOGGER.log(Level.INFO, "applied function");
		aer.setMonotonous(true);
		executeAsynchronously(aer, execId, partition);
	}
	
	/**
	 * A request that carries its own partition feed is routed by that feed, so requests with equal
	 * feeds land on the same executor.
	 */
	public static <V> void executeAsynchronously(AsyncExecReq<V> aer)throws Exception {
		int partition = -1;
		ThreadPoolExecutorModel execId=aer.getArm().getTpeModel();
		boolean isDynamicUse = execId.isDynamicUse();
		// Dynamic models skip both partitioning and the monotonous check: partition stays -1 and
		// is passed on to the model's getExecutor.
		if(!isDynamicUse) {
			Long partitionFeed=aer.getPartitionFeed();
			if(partitionFeed==null) {
				// With a single partition any feed maps to 0, so the least-load scan is skipped.
				if(execId.getMaxPartition()==1) {
					partitionFeed=1l;
				}
				else {
					partitionFeed=getPartitionWithLeastLoad(execId);
				}
			}
			// Example: a feed of 7 with maxPartition 3 gives partition 1. A negative feed gives a
			// negative partition, because Java's remainder keeps the sign of the feed.
			partition=Long.valueOf(partitionFeed%execId.getMaxPartition()).intValue();
			// A dropped monotonous request gets no Future set and causes no exception.
			if(aer.isMonotonous() && 
					isActiveCountFull(execId,partition) && 
					isQueueSizeFull(execId, partition)) {
				return;
			}
		}
		executeAsynchronously(aer, execId, partition);
	}
	private static <V> void executeAsynchronously(AsyncExecReq<V> aer,ThreadPoolExecutorModel execId,int partition) throws Exception{
		DmThreadPoolExecutor executor = getTpe(execId, partition);
		// Executor and request are linked in both directions before the contract is built from
		// aer.
		executor.setAsyncReqMeta(aer);
		aer.setExecutor(executor);
		LOGGER.log(Level.INFO, "setting env specific params");
		// The aerApi factory singleton wraps the request into the RequestContract that is actually
		// submitted.
		RequestContract<V> requestContract = DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi).setEnvSpecificParams(aer);
		LOGGER.log(Level.INFO, "env specific params are set");
		// When DmjUtil.isCsez() is true, listeners get a pre-processing event with the executor's
		// lineage before the task is queued.
		if(DmjUtil.isCsez()) {
			DmjDevCsezQueueListenerHandler.invokeListeners(DmjDevCsezQueueListenerHandler.DM_PRE_PROC_EVENT, executor.getTopicLineage(), aer.getQdataForTestingAutomation());
		}
		Future<V> future = executor.submit(requestContract);
		// The Future is set only after submit returns, so code that reads it from aer must wait
		// until this method completes.
		aer.setFuture(future);
		executor.logCurrentlyProcessingAer(aer);
	}
	
	/**
	 * Resubmits aer on its own target model in place of baseTpe, but only when the calling
	 * thread's lineage permits it. A refused switch returns without submitting and without telling
	 * the caller.
	 */
	public static <V> void executeAsynchronouslyForSwitching(ThreadPoolExecutorModel baseTpe,AsyncExecReq<V> aer,int partition,String dynamicSwitchId) throws Exception{
		String curTopicLineage=null;
		boolean isAlreadyFromDynamicSwitch=true;
		ThreadPoolExecutorModel execId=aer.getArm().getTpeModel();
		// The target executor is obtained, and for non-dynamic models cached, even when the switch
		// is later refused.
		DmThreadPoolExecutor executor = getTpe(execId, partition);
		// Without thread-local meta, isAlreadyFromDynamicSwitch stays true, so a switch from a
		// thread with no lineage set is always refused.
		AsyncReqMeta tlArm = TopicLineageIdentifierTl.getTopicLineageIdentifierTl();
		if(tlArm!=null) {
			curTopicLineage=tlArm.getTopicLineage();
			isAlreadyFromDynamicSwitch=tlArm.isDynamicSwitch();
		}
		boolean isMonotonous=aer.isMonotonous();
		boolean isQueueEmpty=executor.getQueue().isEmpty();
		boolean isNoActiveCount=executor.getActiveCount()==0;
		boolean isSwitchNotToSelf=!((executor.getTopicLineage()).equals(curTopicLineage));
		boolean isSwitchBetweenSameModule=baseTpe.getTpeModuleName().equals(execId.getTpeModuleName());
		// A lower rank means a higher priority. Example: a base at rank 5 may switch to a target
		// at rank 3, but a base at rank 3 may switch to rank 5 only when the target has an empty
		// queue and no active thread. A base at the default Integer.MAX_VALUE rank needs that idle
		// target too.
		boolean isRankSwitchAcceptable=baseTpe.getModuleRank()>=execId.getModuleRank() && baseTpe.getModuleRank()<Integer.MAX_VALUE;
		LOGGER.log(Level.INFO, "isAlreadyFromDynamicSwitch:{0}, isMonotonous:{1}, isSwitchBetweenSameModule:{2}, isRankSwitchAcceptable:{3}, isSwitchNotToSelf:{4}",new Object[] {isAlreadyFromDynamicSwitch,isMonotonous,isSwitchBetweenSameModule,isRankSwitchAcceptable,isSwitchNotToSelf});
		if(!isAlreadyFromDynamicSwitch && !isMonotonous && isSwitchBetweenSameModule && (isRankSwitchAcceptable || (isQueueEmpty && isNoActiveCount)) && isSwitchNotToSelf) {
			LOGGER.log(Level.INFO, "dynamic switch from:{0} is accepted to:{1}", new Object[] {aer.getArm(),tlArm});
			aer.getArm().setIsDynamicSwitch(true,dynamicSwitchId);
			executeAsynchronously(aer, execId, partition);
		}
	}
	
	/**
	 * Judges load only by queue size, not by running threads. Example: with maxPartition 3, and
	 * partitions 0 and 1 holding 2 and 1 queued tasks, the scan picks 1. Index 2, not yet created,
	 * then replaces it with load 0. On a tie, the first key the enumeration returns is kept.
	 */
	private static Long getPartitionWithLeastLoad(ThreadPoolExecutorModel execId) {
		LOGGER.log(Level.INFO, "getting Partition With Least Load");
		Long partitionFeed=null;
		try {
			int partition = Integer.MAX_VALUE;
			int partitionLoad = Integer.MAX_VALUE;
			if(execId!=null && getInstance().EXECUTOR_MAP.containsKey(execId)) {
				ConcurrentHashMap<Integer, DmThreadPoolExecutor> execMap=getInstance().EXECUTOR_MAP.get(execId);
				// Partitions not created yet count as empty; with none created, the result is 0.
				if(!execMap.isEmpty()) {
					Enumeration<Integer> itr=execMap.keys();
					if(itr!=null) {
						while(itr.hasMoreElements()) {
							Integer curPartition=itr.nextElement();
							DmThreadPoolExecutor curTpe=execMap.get(curPartition);
							int curPartitionLoad=curTpe.getQueue().size();
							if(curPartitionLoad < partitionLoad) {
								partitionLoad=curPartitionLoad;
								partition=curPartition;
							}
						}
					}
					// Stops at the first missing index, and is skipped entirely when an existing
					// partition already has an empty queue.
					for(int i=0;i<execId.getMaxPartition() && partitionLoad>0;i++) {
						if(!execMap.containsKey(i)) {
							partitionLoad=0;
							partition=i;
						}
					}
					partitionFeed=(long) partition;
				}
			}
		}
		finally {
			// A null or unregistered model also yields partition 0.
			if(partitionFeed==null) {
				partitionFeed=0l;
			}
			LOGGER.log(Level.INFO, "got Partition With Least Load as :{0}",String.valueOf(partitionFeed));
		}
		return partitionFeed;
	}
	/**
	 * Sends a logging no-op to every partition of each model that allows core thread timeout, so
	 * each pool starts a thread again. Executors are created for partitions not yet seen.
	 */
	public static void wakeUpThreadPoolsWithCoreTimeOutAllowed(ThreadPoolExecutorModel[] execIds) {
		try {
			if(execIds!=null) {
				for(ThreadPoolExecutorModel execId : execIds) {
					if(execId.isAllowCoreThreadTimeOut()) {
						int maxPartitions=execId.getMaxPartition();
						for(int i=0;i<maxPartitions;i++) {
							DmThreadPoolExecutor tpe=getTpe(execId, i);
							// Pools that are shutting down or already stopped are skipped rather
							// than given a task.
							if(!(tpe.isTerminated() || tpe.isShutdown() || tpe.isTerminating())) {
								int finalI=i;
								tpe.execute(()->{
									DmThreadPoolExecutor.LOGGER.log(Level.FINEST, "waking up {0} {1}",new Object[] {execId,finalI});
								});
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Any exception ends the whole loop, so later models and partitions are not woken.
			LOGGER.log(Level.SEVERE, null, e);
		}
	}
	/**
	 * Null requests and null durations are ignored when looking for the longest total duration.
	 */
	public static void printSlowestTaskDetails(Logger logger,AsyncExecReq ...aers) {
		String taskName=null;
		long maxTimeTaken=Long.MIN_VALUE;
		if(aers!=null && aers.length>0) {
			for(AsyncExecReq aer : aers) {
				if(aer!=null) {
					Long curDuration=aer.getArm().getTotalDuration();
					if(curDuration!=null && curDuration>maxTimeTaken) {
						maxTimeTaken=curDuration;
						taskName=aer.getRequestTrace();
						AsyncReqMeta arm=aer.getArm();
						if(arm!=null) {
							String threadMetaIdentifier=arm.getThreadMetaIdentifier();
							if(taskName==null) {
								taskName=threadMetaIdentifier;
							}
							else {
								// The thread meta identifier is appended directly to the request
								// trace, with no separator.
								taskName=taskName+threadMetaIdentifier;
							}
						}
					}
				}
			}
			// When no request had a duration, this logs a null name with Long.MIN_VALUE. A null or
			// empty array logs nothing.
			logger.log(Level.INFO, "slowest is {0} with duration as {1}", new Object[] {taskName,maxTimeTaken});
		}
	}
}
