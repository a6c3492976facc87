package com.me.dmj.core.factory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-arg DmFactoryRegApi method returning a Map.Entry of a DmFactoryKey and its
 * implementation class, which DmFactoryImplRegistrar registers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DmFactoryRegIdentifier {
}
