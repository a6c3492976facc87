/*
 * Keeps, for each DmFactoryKey, the list of implementation classes that DmFactoryProvider
 * instantiates for that key. register reads a DmFactoryRegApi object's public methods reflectively
 * and takes the Map.Entry of key and class returned by each annotated method. It merges that class
 * into the key's list according to the key's multi-value and override flags, then drops the
 * provider's cached instances for the key so the next lookup uses the new list. getImplClasses is
 * the read side used by the provider, and the registrar is itself a provider-managed singleton, so
 * getInstance works only after provider initialization.
 */
package com.me.dmj.core.factory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class DmFactoryImplRegistrar implements DmSingletonIndicator {

    /**
     * One list per key: a multi-value key accumulates classes in registration order, while a
     * single-value key holds at most one class at index 0.
     */
    private final HashMap<DmFactoryKey<?>, List<Class<?>>> implRegistrar = new HashMap<>();

    /**
     * Private so that instances come only from DmFactoryProvider, which opens the declared
     * constructor reflectively.
     */
    private DmFactoryImplRegistrar() {
    }

    public static DmFactoryImplRegistrar getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmFactoryImplRegistrar.class);
    }

    /**
     * A null argument registers nothing but still logs the registry. A method that fails,
     * including one returning a null entry, is logged and skipped without stopping the remaining
     * methods.
     */
    public void register(DmFactoryRegApi dmFactoryRegApiImpl) {
        if (dmFactoryRegApiImpl != null) {
            Method[] methods = dmFactoryRegApiImpl.getClass().getMethods();
            DmFactoryProvider.LOGGER.log(Level.INFO, "dmFactoryRegApiImpl clazz : {0}", dmFactoryRegApiImpl.getClass());
            for (Method method : methods) {
                try {
                    boolean isRegAnnoPresent = method.isAnnotationPresent(DmFactoryRegIdentifier.class);
                    if (isRegAnnoPresent) {
                        DmFactoryProvider.LOGGER.log(Level.INFO, "method : {0}, RegAnnoPresent", method);
                        Class<?> returnTypeClazz = method.getReturnType();
                        // Only methods whose declared return type is exactly Map.Entry are
                        // invoked; annotated methods with any other return type are passed over
                        // silently.
                        if (returnTypeClazz.equals(Map.Entry.class)) {
                            @SuppressWarnings("unchecked") Map.Entry<DmFactoryKey<?>, Class<?>> clazzMapEntry = (Map.Entry<DmFactoryKey<?>, Class<?>>) method.invoke(dmFactoryRegApiImpl);
                            final DmFactoryKey<?> key = clazzMapEntry.getKey();
                            final Class<?> valueClazz = clazzMapEntry.getValue();
                            if (valueClazz != null) {
                                List<Class<?>> curClazzes = implRegistrar.getOrDefault(key, new ArrayList<>());
                                DmFactoryKey<?> curKey = null;
                                if (curClazzes.isEmpty()) {
                                    curKey = key;
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "curClazzes is empty");
                                } else {
                                    // When the key already has classes, the equal key stored
                                    // earlier is used, so its flags decide rather than those of
                                    // the newly supplied key.
                                    curKey = findKey(key);
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "curClazzes is not empty, key:{0}, curKey:{1}", new Object[]{key, curKey});
                                }
                                // Example: classes A then B under a multi-value key give [A, B];
                                // under a single-value key with override allowed they give [B];
                                // without override the list stays [A] and B is only logged.
                                if (curKey.isMultiValue()) {
                                    curClazzes.add(valueClazz);
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is multivalue", curKey);
                                } else {
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is not multivalue", curKey);
                                    if (curClazzes.isEmpty()) {
                                        curClazzes.add(valueClazz);
                                        DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is empty, so setting value", curKey);
                                    } else {
                                        if (curKey.isOverRideAllowed()) {
                                            curClazzes.set(0, valueClazz);
                                            DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is not empty and over-ride is allowed", curKey);

                                        } else {
                                            DmFactoryProvider.LOGGER.log(Level.SEVERE, "{0} does not allow override", curKey);
                                        }
                                    }
                                }

                                DmFactoryProvider.LOGGER.log(Level.INFO, "registering key:{0} against curClazzes:{1}", new Object[]{key, curClazzes.stream().map(Object::toString).collect(Collectors.joining(", "))});
                                implRegistrar.put(key, curClazzes);
                                // The put happens even when the override was refused, and the
                                // provider's cached instances for the key are dropped either way.
                                DmFactoryProvider.clearKey(key);
                            } else {
                                DmFactoryProvider.LOGGER.log(Level.INFO, "valueClazz is null for {0}", key);
                            }
                        }
                    }
                } catch (Exception e) {
                    DmFactoryProvider.LOGGER.log(Level.SEVERE, null, e);
                }
            }
        }
        print();
    }

    /**
     * Logs every key with its classes; the provider also calls this when a lookup finds nothing
     * registered.
     */
    void print() {
        DmFactoryProvider.LOGGER.log(Level.INFO, "print-------start");
        Set<DmFactoryKey<?>> keys = implRegistrar.keySet();

        for (DmFactoryKey<?> key : keys) {
            List<Class<?>> clazzes = implRegistrar.get(key);
            DmFactoryProvider.LOGGER.log(Level.INFO, "key : {0}, values : {1}", new Object[]{key, Arrays.toString(clazzes.toArray())});
        }
        DmFactoryProvider.LOGGER.log(Level.INFO, "print-------end");
    }

    /**
     * Linear scan that returns the stored key equal to the argument, or the argument itself when
     * no equal key is stored.
     */
    private DmFactoryKey<?> findKey(DmFactoryKey<?> curKey) {
        Set<DmFactoryKey<?>> keys = implRegistrar.keySet();
        if (keys.contains(curKey)) {
            Iterator<DmFactoryKey<?>> keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                DmFactoryKey<?> dfk = keyIterator.next();
                if (dfk.equals(curKey)) {
                    return dfk;
                }
            }
        }
        return curKey;
    }

    <V> List<Class<V>> getImplClasses(DmFactoryKey<V> key) {
        // Returns the registry's own list rather than a copy, or null when the key was never
        // registered; the cast to the key's type is unchecked.
        @SuppressWarnings("unchecked") List<Class<V>> clazzes = (List<Class<V>>) (List<?>) implRegistrar.get(key);
        return clazzes;
    }
}
