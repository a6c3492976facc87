package com.me.idps.core;

import com.me.dmj.core.factory.DmFactoryImplRegistrar;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.op.factory.DmjOpFactoryRegImpl;

/**
 * The library's service, started by the server's ServiceStarter. The factory refuses every
 * singleton until this has run on the server's start stack.
 */
public class IDPSService {

    public void start() {
        DmjOpFactoryRegImpl dmjOpFactoryRegImpl = new DmjOpFactoryRegImpl();
        DmFactoryProvider.registerSingletonClasses(dmjOpFactoryRegImpl.getSingletonClasses());
        DmFactoryProvider.registerSingletonClassesStr(dmjOpFactoryRegImpl.getSingletonClassesStr());
        DmFactoryProvider.checkForSingletonInstantiation(true);
        DmFactoryImplRegistrar.getInstance().register(dmjOpFactoryRegImpl);
        dmjOpFactoryRegImpl.register();
    }
}
