/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.customer;

/**
 * The customer the current thread works for.
 */
public class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }

    public static void setCustomerId(String customerId) {
        CUSTOMER_ID.set(customerId);
    }
}
