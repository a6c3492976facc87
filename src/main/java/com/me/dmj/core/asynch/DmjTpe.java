package com.me.dmj.core.asynch;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

/**
 * DMJ's own pool models. They are built on first use, since building a model needs the factory,
 * which is not ready while the singletons are made at start.
 */
public final class DmjTpe implements DmSingletonIndicator {

	private ThreadPoolExecutorModel dmjCleanup;

	private DmjTpe() {
	}

	public static DmjTpe getInstance() {
		return DmFactoryProvider.getSingletonInstance(DmjTpe.class);
	}

	/**
	 * Shuts down the pools of dynamic-use models after their one task.
	 */
	public synchronized ThreadPoolExecutorModel getDmjCleanup() {
		if (dmjCleanup == null) {
			dmjCleanup = ThreadPoolExecutorModel.newBuilder()
					.setTpeName("DmjCleanup")
					.setTpeModuleName("Dmj")
					.build();
		}
		return dmjCleanup;
	}
}
