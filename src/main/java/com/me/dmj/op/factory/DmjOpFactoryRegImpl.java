/*
 * Registers on-premise implementations with the DM factory. It adds DmjOpErr to the parent
 * interface's singleton classes and exposes annotated methods that pair factory keys with
 * implementation classes, mapping the asynchronous API to AerOpImpl and the product environment
 * API to DmOpEnvImpl.
 */
package com.me.dmj.op.factory;

import com.me.dmj.core.asynch.AerApi;
import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.dmj.core.factory.DmFactoryRegIdentifier;
import com.me.dmj.core.factory.DmProdEnvAPI;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.util.DmjUtil;
import com.me.dmj.op.asynch.AerOpImpl;
import com.me.dmj.op.error.DmjOpErr;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**Implementation for the DM Factory-on-premises
 * Handles registrations specific to on-premise
 *
 */
public class DmjOpFactoryRegImpl implements DmFactoryRegApi {
    
    @Override
    public List<Class<? extends DmSingletonIndicator>> getSingletonClasses() {
        List<Class<? extends DmSingletonIndicator>> superSingletonClasses = DmFactoryRegApi.super.getSingletonClasses();
        List<Class<? extends DmSingletonIndicator>> curSingletonClasses = Collections.singletonList(DmjOpErr.class);
        return DmjUtil.concatLists(curSingletonClasses, superSingletonClasses);
    }

    @Override
    public void register() {
        // Only delegates to the interface default, so registration behaviour comes entirely from
        // DmFactoryRegApi.
        DmFactoryRegApi.super.register();
    }
    
    /**
     * The key and value types tie the asynchronous API key to AerOpImpl or a subclass of it, and a
     * fresh entry is returned on each call.
     */
    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<AerApi>,Class<? extends AerOpImpl>> getAerApi(){
        return new AbstractMap.SimpleEntry<>(DmFactoryKeys.getInstance().aerApi,AerOpImpl.class);
    }
    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<DmProdEnvAPI>,Class<? extends DmOpEnvImpl>> getProdEnvAPI(){
        return new AbstractMap.SimpleEntry<>(DmFactoryKeys.getInstance().dmProdEnvAPI,DmOpEnvImpl.class);
    }
}
