/*
 * Snapshots who started an asynchronous request, namely user ID, login ID and customer ID, at
 * construction time on the producing thread. It keeps them as Long getters, as a JSON object and
 * as a pretty-printed string. Subclasses decide how setUserCredential applies these values
 * elsewhere.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.util.logging.Level;

import org.json.JSONObject;

public abstract class AsyncOriginMeta implements JsonType {

    private final Long userId;
    private final Long loginID;
    private final Long customerId;

    private final JSONObject asyncOriginMeta;
    private final String asyncOriginMetaStr;

    /**
     * Each lookup is wrapped on its own, so one failing source leaves only that value null while
     * the others are still captured.
     */
    protected AsyncOriginMeta(StackTraceElement[] producerOrigin) {
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generating AsyncOriginMeta");
        Long tempUserId;
        try {
            tempUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        } catch (Exception e) {
            tempUserId = null;
        }
        this.userId = tempUserId;
        Long tempLoginId;
        try {
            tempLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        } catch (Exception e) {
            tempLoginId = null;
        }
        this.loginID = tempLoginId;
        Long tempCustId;
        try {
            tempCustId = CustomerInfoUtil.getInstance().getCustomerId();
        } catch (Exception e) {
            tempCustId = null;
        }
        this.customerId = tempCustId;
        this.asyncOriginMeta = new JSONObject();
        DmjUtil.safeAddToJson(asyncOriginMeta, "userId", this.userId);
        DmjUtil.safeAddToJson(asyncOriginMeta, "loginId", this.loginID);
        DmjUtil.safeAddToJson(asyncOriginMeta, "customerId", this.customerId);
        // The string is rendered once here, so toString returns this snapshot even if the JSON
        // object is later changed.
        this.asyncOriginMetaStr = DmjUtil.getPrettyJSON(asyncOriginMeta);
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generated AsyncOriginMeta");
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginID() {
        return loginID;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public abstract void setUserCredential();

    @Override
    public JSONObject toJson() {
        // This returns the same JSONObject held by the instance rather than a copy, so a caller's
        // edits show in later toJson calls but not in toString.
        return this.asyncOriginMeta;
    }

    @Override
    public String toString() {
        return this.asyncOriginMetaStr;
    }

}
