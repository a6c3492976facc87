/*
 * Environment hooks obtained through DmFactoryProvider.getDmProdEnvAPI; only the logging check has
 * to be implemented.
 */
package com.me.dmj.core.factory;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.List;
import java.util.logging.Logger;

public interface DmProdEnvAPI {
    boolean isDebuggingLogsEnabled(String featureName, final Logger logger);

    default String getZaaId(){
        return getZaaId(false, null, null);
    }

    /**
     * The default returns null, so the no-argument overload also yields null unless this one is
     * overridden.
     */
    default String getZaaId(boolean validate, List<Join> joins, Criteria criteria){
        return null;
    }
    default void handleRowLevelLockDuration(long lockObtainDuration, long procDuration, long totalDuration, String rowLevelLockingTableName, boolean isStart){ }
}
