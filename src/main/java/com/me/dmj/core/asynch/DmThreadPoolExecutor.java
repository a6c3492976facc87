package com.me.dmj.core.asynch;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The pool of one partition of a ThreadPoolExecutorModel. It stamps each request's AsyncReqMeta
 * when it is submitted, and again on the worker thread around its run.
 */
public final class DmThreadPoolExecutor extends ThreadPoolExecutor {

	public static final Logger LOGGER = Logger.getLogger("AsyncProcLog");

	/**
	 * The request being submitted from this thread, handed from setAsyncReqMeta to newTaskFor, so
	 * that a request wrapped by AerApi.setEnvSpecificParams is still found.
	 */
	private static final ThreadLocal<AsyncExecReq<?>> SUBMITTING_AER = new ThreadLocal<>();

	private final int partition;
	private final String topicLineage;
	private final AtomicLong producedOffset = new AtomicLong();

	private DmThreadPoolExecutor(ThreadPoolExecutorModel tpeModel, int partition) {
		super(tpeModel.getCorePoolSize(), tpeModel.getMaximumPoolSize(), tpeModel.getKeepAliveTime(),
				tpeModel.getUnit(), new LinkedBlockingQueue<>());
		this.partition = partition;
		this.topicLineage = tpeModel.getTpeName() + "_" + partition;
		AtomicInteger threadCount = new AtomicInteger();
		setThreadFactory(r -> new Thread(r, topicLineage + "_" + threadCount.incrementAndGet()));
		allowCoreThreadTimeOut(tpeModel.isAllowCoreThreadTimeOut());
	}

	static DmThreadPoolExecutor getTPE(ThreadPoolExecutorModel tpeModel, int mappedPartition) {
		return new DmThreadPoolExecutor(tpeModel, mappedPartition);
	}

	public String getTopicLineage() {
		return topicLineage;
	}

	<V> void setAsyncReqMeta(AsyncExecReq<V> aer) {
		AsyncReqMeta arm = aer.getArm();
		if (arm.getTopicLineage() != null) {
			arm.reset();
		}
		// A dynamic-use pool has no partition (-1), which the meta keeps as unset.
		if (partition != -1) {
			arm.setPartition(partition);
		}
		arm.setTopicLineage(topicLineage);
		arm.setProducedOffsetId(producedOffset.incrementAndGet());
		AsyncReqMeta producerMeta = TopicLineageIdentifierTl.getTopicLineageIdentifierTl();
		if (producerMeta != null) {
			arm.setProducerMeta(producerMeta);
		}
		SUBMITTING_AER.set(aer);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		AsyncExecReq<?> aer = SUBMITTING_AER.get();
		SUBMITTING_AER.remove();
		if (aer == null) {
			return super.newTaskFor(callable);
		}
		AsyncReqMeta arm = aer.getArm();
		return super.newTaskFor(() -> {
			arm.setConsumerThreadId(Thread.currentThread().getId());
			arm.setProcessingStartedAt(System.currentTimeMillis());
			TopicLineageIdentifierTl.setTopicLineageIdentifierTl(arm);
			if (arm.getAsyncOriginMeta() != null) {
				arm.getAsyncOriginMeta().setUserCredential();
			}
			try {
				return callable.call();
			} finally {
				arm.setProcessingFinishedAt(System.currentTimeMillis());
				TopicLineageIdentifierTl.clearTopicLineageIdentifierTl();
			}
		});
	}

	void logCurrentlyProcessingAer(AsyncExecReq<?> aer) {
		// The meta identifier stands for the request: its JSON may be changing on the worker now.
		LOGGER.log(Level.INFO, "processing {0}, queue size:{1}, active count:{2}",
				new Object[] {aer.getArm().getMetaIdentifier(), getQueue().size(), getActiveCount()});
	}
}
