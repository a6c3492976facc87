/*
 * Manages two kinds of process-wide instances. Classes implementing DmSingletonIndicator are
 * registered in a list, built with their declared no-argument constructor and kept in
 * Holder.INSTANCES; implementations chosen by DmFactoryKey are resolved through
 * DmFactoryImplRegistrar and cached per key, and clearKey drops that cache when a key is
 * re-registered. Order matters: singleton classes must be registered before Holder is first
 * touched, and checkForSingletonInstantiation(true) must run on a thread whose stack matches the
 * expected starter frames to set initInvoked, without which getSingletonInstance(Class) throws. A
 * thread-local flag marks that startup pass.
 */
package com.me.dmj.core.factory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmFactoryProvider {

    /**
     * Serializes the computeIfAbsent calls that create singletons, so threads missing the same
     * class wait on one lock.
     */
    private static final Object LOCK_OBJ = new Object();

    public static final Logger LOGGER = Logger.getLogger("Dmjlog");
    /**
     * Volatile so that a flag set by the starter thread is seen by every later caller; it is only
     * ever set to true.
     */
    private static volatile boolean initInvoked = false;

    /**
     * The thread-local is unset on other threads, so String.valueOf gives "null" and this returns
     * false; it is true only inside the startup passes.
     */
    private static boolean isMainStarterThreadFromTl() {
        return Boolean.parseBoolean(String.valueOf(isMainThread.get()));
    }

    private static ThreadLocal<Boolean> isMainThread = new ThreadLocal<>();
    /**
     * Insertion order is the order in which Holder and checkForSingletonInstantiation create
     * instances; the list must be filled before Holder is first loaded, since Holder reads it
     * once.
     */
    private static final List<Class<? extends DmSingletonIndicator>> SINGLETON_CLASSES = new ArrayList<>();

    public static void registerSingletonClass(Class<? extends DmSingletonIndicator> clazz) {
        if (clazz != null) {
            // Duplicates are kept out and only warned about, so registering the same class twice
            // leaves one entry.
            if (!SINGLETON_CLASSES.contains(clazz)) {
                SINGLETON_CLASSES.add(clazz);
                LOGGER.log(Level.INFO, "adding {0} into list of singleton classes", clazz);
            } else {
                LOGGER.log(Level.WARNING, "{0} already exists in singleton classes, but is being registered again", clazz);
            }
        }
    }

    public static void registerSingletonClasses(List<Class<? extends DmSingletonIndicator>> clazzes) {
        for (Class<? extends DmSingletonIndicator> clazz : clazzes) {
            registerSingletonClass(clazz);
        }
    }

    /**
     * Null or empty input does nothing, and a name that cannot be loaded is logged and skipped.
     * The cast is unchecked, so a class not implementing DmSingletonIndicator is still listed, but
     * getSingletonInstance0 gives it no instance.
     */
    public static void registerSingletonClassesStr(List<String> singletonClassesStr) {
        if (singletonClassesStr != null && !singletonClassesStr.isEmpty()) {
            for (String clazzStr : singletonClassesStr) {
                @SuppressWarnings("unchecked") Class<? extends DmSingletonIndicator> clazz;
                try {
                    clazz = (Class<? extends DmSingletonIndicator>) Class.forName(clazzStr);
                    registerSingletonClass(clazz);
                } catch (ClassNotFoundException e) {
                    LOGGER.log(Level.SEVERE, null, e);
                }
            }
        }
    }

    /**
     * A key mapped to null means lookup was tried and found no class. containsKey tells that apart
     * from a key never looked up. Both maps are read and filled only in synchronized methods.
     */
    private static final HashMap<DmFactoryKey<?>, Object> SINGLE_IMPL_MAP = new HashMap<>();
    /**
     * Holds one instance array per multi-value key, in the registrar's class order, with null
     * slots for classes that could not be created.
     */
    private static final HashMap<DmFactoryKey<?>, Object[]> MULTI_IMPL_MAP = new HashMap<>();

    /**
     * @return the current thread's stack trace, one frame per line
     */
    public static String getCurStackTrace() {
        // The first frames are getStackTrace and this method itself.
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement ste : stes) {
            sb.append(ste);
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Returns null after logging on any failure, including an unloadable name and the
     * UnsupportedOperationException raised before initialization.
     */
    public static DmSingletonIndicator getSingletonInstance(String clazz) {
        try {
            @SuppressWarnings("unchecked") Class<? extends DmSingletonIndicator> clazzInstance = (Class<? extends DmSingletonIndicator>) Class.forName(clazz);
            return getSingletonInstance(clazzInstance);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, null, e);
            return null;
        }
    }

    /**
     * Uses the declared no-argument constructor so that private constructors, such as those of the
     * singletons here, can be called, and restores accessibility in finally. With isThrow false, a
     * failure is logged and null is returned.
     */
    private static <V> V instantiate(Class<V> clazz, boolean isThrow) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        try {
            Constructor<V> constructor = clazz.getDeclaredConstructor();
            boolean isAccessible = constructor.isAccessible();
            try {
                LOGGER.log(Level.INFO, "creating an instance of {0}, is constructor Accessible:{1}", new Object[]{clazz, isAccessible});
                constructor.setAccessible(true);
                return constructor.newInstance();
            } finally {
                constructor.setAccessible(isAccessible);
            }
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            if(isThrow) {
                throw e;
            }
            else {
                LOGGER.log(Level.SEVERE, null, e);
                return null;
            }
        }
    }

    /**
     * Never throws a checked exception: with isThrow true the inner failure is logged here under
     * logErrMsg and null is returned.
     */
    private static <V> V instantiate(Class<V> clazz, boolean isThrow, String logErrMsg) {
        try {
            return instantiate(clazz, isThrow);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            LOGGER.log(Level.SEVERE, logErrMsg, e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <V extends DmSingletonIndicator> V getSingletonInstance0(final Class<V> clazz) {
        // The first reference to Holder.INSTANCES loads Holder, whose initializer may fill the map
        // before containsKey is evaluated. A class not assignable to DmSingletonIndicator gets
        // nothing, and the method returns null.
        if (clazz != null && !Holder.INSTANCES.containsKey(clazz) && DmSingletonIndicator.class.isAssignableFrom(clazz)) {
            if(!isMainStarterThreadFromTl()){
                // Creation outside the startup pass still goes ahead; it is only reported.
                LOGGER.log(Level.SEVERE, "{0} was not registered during startup! but is now being attempted for singleton instance creation!", clazz);
            }
            synchronized (LOCK_OBJ) {
                // If instantiate returns null, computeIfAbsent records no mapping, so a failed
                // class is tried again on the next request.
                Holder.INSTANCES.computeIfAbsent(clazz, aClass -> {
                    return instantiate(clazz, false, "exception while instantiating dynamically");
                });
            }
        }
        return (V) Holder.INSTANCES.get(clazz);
    }

    /**
     * Public entry point that rejects use before checkForSingletonInstantiation has set
     * initInvoked.
     */
    public static <V extends DmSingletonIndicator> V getSingletonInstance(final Class<V> clazz) {
        if(initInvoked) {
            return getSingletonInstance0(clazz);
        }
        else {
            throw new UnsupportedOperationException("get singleton instance is called before initialization");
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V> V getSingletonInstance(final DmFactoryKey<V> key) {
        boolean isMultiValue = key.isMultiValue();
        if (!isMultiValue) {
            V implObj = (V) SINGLE_IMPL_MAP.getOrDefault(key, null);
            // A null value with the key present is a cached miss, so the lookup is not repeated.
            if (implObj == null && !SINGLE_IMPL_MAP.containsKey(key)) {
                Class<V> clazz = null;
                List<Class<V>> clazzes = DmFactoryImplRegistrar.getInstance().getImplClasses(key);
                try {
                    if (clazzes != null && !clazzes.isEmpty()) {
                        clazz = clazzes.get(0);
                    } else {
                        LOGGER.log(Level.WARNING, "class is null -> for {0}... trying default key class conf", key);
                        clazz = key.getClazz();
                        if (clazz == null || clazz.isInterface()) {
                            LOGGER.log(Level.WARNING, "clazz is {0} -> for {1}... trying default key className conf", new Object[]{clazz == null ? "null" : "an interface", key});
                            String clazzName = key.getClazzName();
                            try {
                                clazz = (Class<V>) Class.forName(clazzName);
                            } catch (ClassNotFoundException e) {
                                LOGGER.log(Level.WARNING, "{0} is not found", clazzName);
                            }
                        }
                    }
                    if (clazz != null) {
                        implObj = instantiate(clazz, true);
                    }
                    // Reached only when instantiate did not throw, so implObj is either an
                    // instance or null, meaning no class was found.
                    SINGLE_IMPL_MAP.put(key, implObj);
                } catch (InstantiationException ie) {
                    LOGGER.log(Level.SEVERE, MessageFormat.format("InstantiationException During Instantiation for:{0} of key:{1}", clazz, key), ie);
                } catch (IllegalAccessException ie) {
                    LOGGER.log(Level.SEVERE, MessageFormat.format("IllegalAccessException During Instantiation for:{0} of key:{1}", clazz, key), ie);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, MessageFormat.format("Exception During Instantiation for:{0} of key:{1}", clazz, key), ex);
                }
            }
            return (V) SINGLE_IMPL_MAP.get(key);
        } else {
            // A multi-value key returns its first instance, or null when none could be made.
            V[] implObjs = getMultiImplClassInstance(key);
            return implObjs == null ? null : implObjs[0];
        }
    }

    private static <V> V[] createArrayInstance(final DmFactoryKey<V> key, final int len) {
        // The element type is the key's class, or Object for a key named by class name only; for
        // example, len 3 gives a V[3] of that type.
        @SuppressWarnings("unchecked") V[] objs = (V[]) Array.newInstance(key.getClazz() == null ? Object.class : key.getClazz(), len);
        return objs;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V> V[] getMultiImplClassInstance(final DmFactoryKey<V> key) {
        boolean isMultiValue = key.isMultiValue();
        if (!isMultiValue) {
            V[] objs = createArrayInstance(key, 1);
            objs[0] = getSingletonInstance(key);
            return objs;
        } else {
            V[] implObjs = (V[]) MULTI_IMPL_MAP.getOrDefault(key, null);
            if (implObjs == null && !MULTI_IMPL_MAP.containsKey(key)) {
                Class<V> clazz = null;
                List<Class<V>> clazzes = DmFactoryImplRegistrar.getInstance().getImplClasses(key);
                // Logs the whole registry when nothing is registered for the key, to help trace
                // the miss.
                if (clazzes == null) {
                    DmFactoryImplRegistrar.getInstance().print();
                }
                int len = clazzes != null && !clazzes.isEmpty() ? clazzes.size() : 1;
                V[] objs = createArrayInstance(key, len);
                try {
                    if (clazzes != null && !clazzes.isEmpty()) {
                        for (int i = 0; i < len; i++) {
                            clazz = clazzes.get(i);
                            if (clazz != null) {
                                try {
                                    objs[i] = clazz.newInstance();
                                } catch (InstantiationException ie) {
                                    LOGGER.log(Level.SEVERE, MessageFormat.format("InstantiationException During Instantiation for:{0}", clazz), ie);
                                } catch (IllegalAccessException ie) {
                                    LOGGER.log(Level.SEVERE, MessageFormat.format("IllegalAccessException During Instantiation for:{0}", clazz), ie);
                                }
                            }
                        }
                    } else {
                        LOGGER.log(Level.WARNING, "class is null -> for {0}... trying default key class conf", key);
                        DmFactoryImplRegistrar.getInstance().print();
                        clazz = key.getClazz();
                        if (clazz == null || clazz.isInterface()) {
                            LOGGER.log(Level.WARNING, "clazz is {0} -> for {1}... trying default key className conf", new Object[]{clazz == null ? "null" : "an interface", key});
                            String clazzName = key.getClazzName();
                            try {
                                clazz = (Class<V>) Class.forName(clazzName);
                            } catch (ClassNotFoundException e) {
                                LOGGER.log(Level.WARNING, "{0} is not found", clazzName);
                            }
                        }
                        if (clazz != null) {
                            try {
                                objs[0] = clazz.newInstance();
                            } catch (InstantiationException ie) {
                                LOGGER.log(Level.SEVERE, MessageFormat.format("InstantiationException During Instantiation for:{0}", clazz), ie);
                            } catch (IllegalAccessException ie) {
                                LOGGER.log(Level.SEVERE, MessageFormat.format("IllegalAccessException During Instantiation for:{0}", clazz), ie);
                            }
                        }
                    }
                    MULTI_IMPL_MAP.put(key, objs);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, MessageFormat.format("Exception During Instantiation for:{0}", clazz), ex);
                }
            }
            return (V[]) MULTI_IMPL_MAP.get(key);
        }
    }

    /**
     * Called after each registration so that instances built from an older class list are rebuilt
     * on the next lookup; it takes the same lock as the lookups.
     */
    static synchronized void clearKey(final DmFactoryKey<?> key) {
        SINGLE_IMPL_MAP.remove(key);
        MULTI_IMPL_MAP.remove(key);
    }

    /**
     * Does nothing unless called from the starter thread. With isFirstCall true, it stops at the
     * first class that yields an instance and sets initInvoked; the first getSingletonInstance0
     * call loads Holder if nothing has yet, and Holder's initializer then creates every listed
     * class on this same thread. If no class yields an instance, initInvoked stays false. With
     * isFirstCall false, every listed class is fetched or created and each outcome is logged.
     */
    public static void checkForSingletonInstantiation(boolean isFirstCall) {
        if(isMainStarterThread()) {
            try {
                isMainThread.set(true);
                for (Class<? extends DmSingletonIndicator> clazz : SINGLETON_CLASSES) {
                    DmSingletonIndicator dmSingletonIndicator = getSingletonInstance0(clazz);
                    if (dmSingletonIndicator != null) {
                        if (isFirstCall) {
                            initInvoked = true;
                            break;
                        } else {
                            LOGGER.log(Level.INFO, "{0} instantiated in a non-first call as @{1}", new Object[]{clazz, Integer.toHexString(dmSingletonIndicator.hashCode())});
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "failed to init even in a non-first call {0} ", clazz);
                    }
                }
            }
            finally {
                // Cleared in finally so the flag never carries into later work on this thread,
                // even after a failure.
                isMainThread.remove();
                LOGGER.log(Level.INFO, "singleton instantiation done");
            }
        }
    }

    /**
     * Each row is a frame expected on the starter's stack, matched by substring in order from the
     * innermost frame outward, and the two columns are alternative startup paths. The first two
     * rows are the same in both columns, the third row picks the column, and the fourth must match
     * in that column.
     */
    private static final String[][] EXPECTED_STACK_TRACE = {
            {"com.me.idps.core.IDPSService", "com.me.idps.core.IDPSService"},
            {"com.adventnet.mfw.service.ServiceStarter.initServices(ServiceStarter.java", "com.adventnet.mfw.service.ServiceStarter.initServices(ServiceStarter.java"},
            {"com.adventnet.mfw.Starter.main(Starter.java", "com.adventnet.mfw.Server.startServer(Server.java"},
            {"org.tanukisoftware.wrapper.WrapperSimpleApp.run(WrapperSimpleApp.java", "org.apache.catalina.startup.Bootstrap.main(Bootstrap.java"},
    };

    // true when the current stack contains the expected starter frames in order
    private static boolean isMainStarterThread() {
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        LOGGER.log(Level.INFO, "starting from :{0}", getCurStackTrace());
        int matchPref = 0;
        int matchIndex=0;
        // The loop ends once every row has matched, or when the stack runs out.
        for(int i=0; i<stes.length && matchIndex<EXPECTED_STACK_TRACE.length; i++) {
            StackTraceElement ste = stes[i];
            String steStr = String.valueOf(ste);
            if (matchIndex == 2 && matchPref == 0) {
                // the third frame decides which column of expected frames is followed from here on
                for (int j = 0; j < 2; j++) {
                    String expectedVal = EXPECTED_STACK_TRACE[matchIndex][j];
                    if (steStr.contains(expectedVal)) {
                        matchPref = j;
                        LOGGER.log(Level.INFO, "chosen matchPref:{0}", matchPref);
                        matchIndex++;
                    }
                }
            } else {
                // Outside the column choice, a frame advances at most one row, and frames that
                // match nothing are skipped.
                String expectedVal = EXPECTED_STACK_TRACE[matchIndex][matchPref];
                if (steStr.contains(expectedVal)) {
                    matchIndex++;
                }
            }
        }
        LOGGER.log(Level.INFO, "matchIndex:{0}", matchIndex);
        // Example: a stack holding matches for rows 0, 1, 2 and 3 in that order gives matchIndex 4
        // and true; a missing row gives false.
        return matchIndex == EXPECTED_STACK_TRACE.length;
    }

    /**
     * Resolved through the PROD_ENV_API key, so it needs initialization done first.
     */
    public static DmProdEnvAPI getDmProdEnvAPI() {
        return getSingletonInstance(DmFactoryKeys.getInstance().dmProdEnvAPI);
    }

    /**
     * Lazily loaded holder: INSTANCES is built once, on the first access from any thread. Only a
     * first access on the starter thread pre-fills it with every listed class in list order;
     * otherwise it starts empty and getSingletonInstance0 fills it on demand.
     */
    private static final class Holder {

        private static final ConcurrentHashMap<Class<? extends DmSingletonIndicator>, DmSingletonIndicator> INSTANCES = new ConcurrentHashMap<Class<? extends DmSingletonIndicator>, DmSingletonIndicator>() {{
            if(isMainStarterThread()) {
                try {
                    isMainThread.set(true);
                    LOGGER.log(Level.INFO, "!static block of HOLDER fired! from main starter thread");
                    for (Class<? extends DmSingletonIndicator> clazz : SINGLETON_CLASSES) {
                        if (clazz != null) {
                            // A class that fails here is skipped and can still be created later
                            // through getSingletonInstance0.
                            DmSingletonIndicator dmsi = instantiate(clazz, false, "exception while instantiating in Holder");
                            if (dmsi != null) {
                                put(clazz, dmsi);
                                LOGGER.log(Level.INFO, "putting {0} against @{1}", new Object[]{clazz, Integer.toHexString(dmsi.hashCode())});
                            } else {
                                LOGGER.log(Level.WARNING, "failed to init {0} ", clazz);
                            }
                        }
                    }
                }
                finally {
                    isMainThread.remove();
                }
            }
            else {
                LOGGER.log(Level.INFO, "!static block of HOLDER fired! from NON main starter thread");
            }
        }};
    }
}
