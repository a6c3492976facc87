package com.me.dmj.test;

import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;

import org.tanukisoftware.wrapper.WrapperSimpleApp;

/**
 * Starts the program once per test JVM the way the server does: the service wrapper runs the
 * host's Starter, whose ServiceStarter starts IDPSService.
 */
public final class DmjStart {

    private static boolean started;

    private DmjStart() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            WrapperSimpleApp.main(new String[] {"com.adventnet.mfw.Starter"});
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("WrapperSimpleAppMain")) {
                    thread.join(60000);
                }
            }
            DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi);
            started = true;
        }
    }
}
