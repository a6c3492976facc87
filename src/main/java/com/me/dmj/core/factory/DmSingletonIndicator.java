/*
 * Marker with no members; DmFactoryProvider creates and caches only classes that implement it.
 */
package com.me.dmj.core.factory;

public interface DmSingletonIndicator {
}
