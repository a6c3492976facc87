package com.me.dmj.csez;

import com.me.dmj.core.factory.DmFactoryImplRegistrar;
import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.dmj.core.factory.DmFactoryRegIdentifier;
import com.me.dmj.core.util.DmjUtil;
import com.me.dmj.core.util.DmjUtilApi;
import com.me.dmj.test.DmjStart;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Starts the program and puts it in Csez mode, as a Csez build registers its own util API. The
 * registration lasts for the JVM, so only the tests of this package, run in a JVM of their own,
 * use it.
 */
public final class CsezStart {

    private CsezStart() {
    }

    public static class CsezUtilApi extends DmjUtilApi {
        @Override
        public boolean isCsez() {
            return true;
        }
    }

    public static class CsezRegApi implements DmFactoryRegApi {
        @DmFactoryRegIdentifier
        public Map.Entry<DmFactoryKey<DmjUtilApi>, Class<? extends DmjUtilApi>> getUtilApi() {
            return new AbstractMap.SimpleEntry<>(DmFactoryKeys.getInstance().utilApi, CsezUtilApi.class);
        }
    }

    public static synchronized void start() throws Exception {
        DmjStart.start();
        if (!DmjUtil.isCsez()) {
            DmFactoryImplRegistrar.getInstance().register(new CsezRegApi());
        }
    }
}
