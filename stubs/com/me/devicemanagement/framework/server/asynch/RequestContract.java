/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.asynch;

import java.util.concurrent.Callable;

/**
 * Work that the server's pools run.
 */
public interface RequestContract<V> extends Callable<V> {

    V processData() throws Exception;

    /**
     * Boolean true or a non-empty String has the worker take on the producer's customer.
     */
    default Object isSetOrg() {
        return null;
    }
}
