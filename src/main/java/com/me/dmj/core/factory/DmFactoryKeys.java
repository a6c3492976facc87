/*
 * Holds the framework's factory keys as fields of a provider-managed singleton, each built from an
 * interface class and a key name. Lookups such as DmFactoryProvider.getDmProdEnvAPI pass these
 * keys, so they are reachable only once initialization makes getInstance usable.
 */
package com.me.dmj.core.factory;

import com.me.dmj.core.asynch.AerApi;
import com.me.dmj.core.util.DmjUtilApi;

public final class DmFactoryKeys implements DmSingletonIndicator {

    private DmFactoryKeys() {
    }

    public static DmFactoryKeys getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmFactoryKeys.class);
    }

    public final DmFactoryKey<AerApi> aerApi = DmFactoryKey.newBuilder(AerApi.class)
            .setKeyName("AER_API")
            .build();
    public final DmFactoryKey<DmjUtilApi> utilApi = DmFactoryKey.newBuilder(DmjUtilApi.class)
            .setKeyName("UTIL_API")
            .build();

    public final DmFactoryKey<DmProdEnvAPI> dmProdEnvAPI = DmFactoryKey.newBuilder(DmProdEnvAPI.class)
            .setKeyName("PROD_ENV_API")
            .build();
}
