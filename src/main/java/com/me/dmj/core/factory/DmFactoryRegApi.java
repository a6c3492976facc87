/*
 * Contract for registration providers: DmFactoryImplRegistrar.register invokes their public
 * methods annotated DmFactoryRegIdentifier that return Map.Entry. The defaults do nothing on
 * register and name the core singleton classes, both as strings and as classes.
 */
package com.me.dmj.core.factory;

import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.util.DmjUtil;

import java.util.Arrays;
import java.util.List;

public interface DmFactoryRegApi {
    default void register(){ }
    default List<String> getSingletonClassesStr(){
        return Arrays.asList("com.me.dmj.core.asynch.DmjTpe","com.me.dmj.core.serialize.SerializationUtil");
    }
    default List<Class<? extends DmSingletonIndicator>> getSingletonClasses(){
        return Arrays.asList(DmFactoryImplRegistrar.class, DmjCoreErr.class, DmjUtil.class, DmFactoryKeys.class, DmjQData.class, ExecutionService.class);
    }
}
