/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * The product flavour from the settings product.sas, product.mdmp, product.dc and product.msp,
 * and the customers of the current thread and of a login.
 */
public class CustomerInfoUtil {

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isSAS() {
        return Boolean.getBoolean("product.sas");
    }

    public static boolean isMDMP() {
        return Boolean.getBoolean("product.mdmp");
    }

    public static boolean isDC() {
        return Boolean.getBoolean("product.dc");
    }

    public boolean isMSP() {
        return Boolean.getBoolean("product.msp");
    }

    public Long getCustomerId() {
        String customerId = CustomerInfoThreadLocal.getCustomerId();
        return customerId == null ? null : Long.valueOf(customerId);
    }

    public ArrayList<Long> getCustomerIDsForLogIn(Long loginId) throws Exception {
        ArrayList<Long> customerIds = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT CUSTOMER_ID FROM LoginCustomerRel WHERE LOGIN_ID = ? ORDER BY CUSTOMER_ID")) {
            statement.setObject(1, loginId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    customerIds.add(resultSet.getLong(1));
                }
            }
        }
        return customerIds;
    }
}
