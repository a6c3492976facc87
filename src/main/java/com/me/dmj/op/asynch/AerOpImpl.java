package com.me.dmj.op.asynch;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.asynch.AerApi;

public final class AerOpImpl extends AerApi {

    /**
     * Captures the producer's stack trace and the current user credential, so the consumer can
     * restore that credential.
     */
    @Override
    public AsyncOpOriginMeta generateAsyncOriginMeta(StackTraceElement[] producerOrigin) {
        return new AsyncOpOriginMeta(producerOrigin);
    }

    @Override
    public boolean isAsyncExecRequiredForSynch() {
        // Asynchronous execution is required only when the active database is MSSQL.
        return DBUtil.getActiveDBName().equalsIgnoreCase("mssql");
    }
}
