/*
 * Holds on-premise API error definitions in one instance obtained from the factory provider. The
 * private constructor leaves getInstance as the route in, and each error is built once per
 * instance.
 */
package com.me.dmj.op.error;

import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

public final class DmjOpErr implements DmSingletonIndicator {
    
    private DmjOpErr() {
    }
    
    public static DmjOpErr getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmjOpErr.class);
    }
    
    public final DmjApiError natNotConfigured = DmjApiError.newBuilder()
            .setHttpStatus(412)
            .setErrorCode("SCN0003")
            .setErrorI18nKey("mdm.api.error.nat_not_configured")
            .build();
}
