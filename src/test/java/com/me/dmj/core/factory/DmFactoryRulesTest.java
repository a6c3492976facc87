/*
 * Tests the factory's registration and lookup rules with a Greeter interface and two
 * implementations. Three keys of the same type differ only in their flags. A plain key keeps the
 * first class registered, an override-allowed key takes the latest, and a multi-value key keeps
 * every class in registration order. Registration goes through a DmFactoryRegApi whose annotated
 * methods each return a key-class pair. Lookups go through DmFactoryProvider, which also builds
 * unregistered keys from their class or class name and hands out singletons by class or by name.
 */
package com.me.dmj.core.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.test.DmjStart;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DmFactoryRulesTest {

    public interface Greeter {
        String greet();
    }

    public static class Hello implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    public static class Hi implements Greeter {
        public String greet() {
            return "hi";
        }
    }

    /**
     * All three keys have Greeter as their type; only the builder flags differ, so each test
     * result comes from those flags alone.
     */
    static final DmFactoryKey<Greeter> SINGLE = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_SINGLE").build();
    static final DmFactoryKey<Greeter> OVERRIDABLE = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_OVERRIDE")
            .setOverRideAllowed(true).build();
    static final DmFactoryKey<Greeter> MULTI = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_MULTI")
            .setMultiValue(true).build();

    /** Registers one class against each of the three keys. */
    public static class RegApi implements DmFactoryRegApi {
        /**
         * The class that each of the three methods pairs with its key, so one RegApi registers
         * that class under all three keys at once.
         */
        private final Class<? extends Greeter> clazz;

        RegApi(Class<? extends Greeter> clazz) {
            this.clazz = clazz;
        }

        /**
         * The tests rely on each method carrying this annotation being read as one registration,
         * with the returned entry giving the key and the implementation class.
         */
        @DmFactoryRegIdentifier
        public Map.Entry<DmFactoryKey<Greeter>, Class<? extends Greeter>> single() {
            return new AbstractMap.SimpleEntry<>(SINGLE, clazz);
        }

        @DmFactoryRegIdentifier
        public Map.Entry<DmFactoryKey<Greeter>, Class<? extends Greeter>> overridable() {
            return new AbstractMap.SimpleEntry<>(OVERRIDABLE, clazz);
        }

        @DmFactoryRegIdentifier
        public Map.Entry<DmFactoryKey<Greeter>, Class<? extends Greeter>> multi() {
            return new AbstractMap.SimpleEntry<>(MULTI, clazz);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    @Test
    public void registrationKeepsTheFirstOverridesOrKeepsAll() {
        // Hello is registered first under all three keys. SINGLE is read before Hi is registered,
        // so a Hello instance already exists for it.
        DmFactoryImplRegistrar.getInstance().register(new RegApi(Hello.class));
        assertEquals("hello", DmFactoryProvider.getSingletonInstance(SINGLE).greet());
        DmFactoryImplRegistrar.getInstance().register(new RegApi(Hi.class));

        // After both registrations: SINGLE still gives hello because the first registration stays,
        // OVERRIDABLE gives hi because the latest wins, MULTI holds hello then hi, and a singleton
        // asked from MULTI is its first entry, hello.
        assertEquals("hello", DmFactoryProvider.getSingletonInstance(SINGLE).greet());
        assertEquals("hi", DmFactoryProvider.getSingletonInstance(OVERRIDABLE).greet());
        Greeter[] greeters = DmFactoryProvider.getMultiImplClassInstance(MULTI);
        assertEquals(Arrays.asList("hello", "hi"), Arrays.asList(greeters[0].greet(), greeters[1].greet()));
        assertEquals("hello", DmFactoryProvider.getSingletonInstance(MULTI).greet());
        // a single-value key comes back as a one-element array, the same cached instance
        assertArrayEquals(new Greeter[] {DmFactoryProvider.getSingletonInstance(SINGLE)},
                DmFactoryProvider.getMultiImplClassInstance(SINGLE));
    }

    @Test
    public void unregisteredKeysFallBackToTheirClassOrClassName() {
        // With nothing registered, a key whose type is a concrete class (Hi) is built from that
        // type, and a key with a class name is built from that name. An interface key with neither
        // yields null.
        DmFactoryKey<Hi> concrete = DmFactoryKey.newBuilder(Hi.class).setKeyName("TEST_CONCRETE").build();
        assertEquals("hi", DmFactoryProvider.getSingletonInstance(concrete).greet());
        DmFactoryKey<Greeter> named = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_NAMED")
                .setClazzName(Hello.class.getName()).build();
        assertEquals("hello", DmFactoryProvider.getSingletonInstance(named).greet());
        DmFactoryKey<Greeter> none = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_NONE").build();
        assertNull(DmFactoryProvider.getSingletonInstance(none));
        // The key has a null type and is multi-value, so the class name alone supplies the
        // implementation. The element is cast because the key's type is Object.
        DmFactoryKey<Object> onlyName = DmFactoryKey.newBuilder(null).setKeyName("TEST_ONLY_NAME").setMultiValue(true)
                .setClazzName(Hi.class.getName()).build();
        assertEquals("hi", ((Greeter) DmFactoryProvider.getMultiImplClassInstance(onlyName)[0]).greet());
    }

    @Test
    public void singletonsAreOneInstanceByClassOrName() {
        // Lookup by class and lookup by class name both return the object that the class's own
        // getInstance gives. An unknown name yields null, not an exception.
        assertSame(DmjCoreErr.getInstance(), DmFactoryProvider.getSingletonInstance(DmjCoreErr.class));
        assertSame(DmjCoreErr.getInstance(), DmFactoryProvider.getSingletonInstance(DmjCoreErr.class.getName()));
        assertNull(DmFactoryProvider.getSingletonInstance("com.me.dmj.NoSuchClass"));
    }

    /**
     * In a class loader of its own the factory has not been started: every singleton is refused,
     * even after a set-up call from a stack other than the server's start.
     */
    @Test
    public void singletonsAreRefusedBeforeTheStart() throws Exception {
        // The loader's parent is the system loader's parent, so the factory classes are loaded
        // afresh from their own code location. None of the static state that the start set is seen
        // by these copies.
        URL classes = DmFactoryProvider.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> provider = loader.loadClass(DmFactoryProvider.class.getName());
            Class<?> coreErr = loader.loadClass(DmjCoreErr.class.getName());
            provider.getMethod("checkForSingletonInstantiation", boolean.class).invoke(null, true);
            try {
                provider.getMethod("getSingletonInstance", Class.class).invoke(null, coreErr);
                throw new AssertionError("a singleton was made before the start");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof UnsupportedOperationException);
            }
        }
    }
}
