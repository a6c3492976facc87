/*
 * Checks what the test start leaves registered. The aerApi key resolves to AerOpImpl, and the
 * product environment API is a DmOpEnvImpl. The core error, op error and DmjTpe singletons are
 * each a single shared object, whether reached through getInstance, by class, or by class name.
 */
package com.me.dmj.core.factory;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.me.dmj.core.asynch.DmjTpe;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.op.asynch.AerOpImpl;
import com.me.dmj.op.error.DmjOpErr;
import com.me.dmj.op.factory.DmOpEnvImpl;
import com.me.dmj.test.DmjStart;

import org.junit.BeforeClass;
import org.junit.Test;

public class DmjStartTest {

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    @Test
    public void startRegistersTheOpImplementationsAndSingletons() {
        DmFactoryKeys keys = DmFactoryKeys.getInstance();
        assertTrue(DmFactoryProvider.getSingletonInstance(keys.aerApi) instanceof AerOpImpl);
        assertTrue(DmFactoryProvider.getDmProdEnvAPI() instanceof DmOpEnvImpl);
        assertSame(DmjOpErr.getInstance(), DmjOpErr.getInstance());
        assertSame(DmjCoreErr.getInstance(), DmFactoryProvider.getSingletonInstance(DmjCoreErr.class.getName()));
        assertSame(DmjTpe.getInstance(), DmFactoryProvider.getSingletonInstance(DmjTpe.class));
    }
}
