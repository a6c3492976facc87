/*
 * Records the user credential active when an asynchronous operation is created, alongside the
 * parent's origin data. A later setUserCredential call reinstalls that recorded credential through
 * AuthUtil.
 */
package com.me.dmj.op.asynch;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.dmj.core.asynch.AsyncOriginMeta;
import com.me.dmj.core.util.DmjUtil;

import org.json.JSONObject;

public class AsyncOpOriginMeta extends AsyncOriginMeta {


    private final Credential credential;
    private final JSONObject asyncOpOriginMeta;
    private final String asyncOpOriginMetaStr;
    
    AsyncOpOriginMeta(StackTraceElement[] producerOrigin){
        super(producerOrigin);
        this.credential = AuthUtil.getUserCredential();
        // The JSON and its pretty string are built once here from the parent's data plus the
        // credential, so toJson and toString return stored values without recomputing.
        this.asyncOpOriginMeta = super.toJson();
        DmjUtil.safeAddToJson(this.asyncOpOriginMeta,"credential",this.credential);
        this.asyncOpOriginMetaStr = DmjUtil.getPrettyJSON(asyncOpOriginMeta);
    }
    
    @Override
    public void setUserCredential() {
        AuthUtil.setUserCredential(this.credential);
    }

    @Override
    public JSONObject toJson() {
        return this.asyncOpOriginMeta;
    }
    
    @Override
    public final String toString() {
        return this.asyncOpOriginMetaStr;
    }
    
}
