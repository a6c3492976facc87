/*
 * Defines how a caller checks whether a user of a customer may act on the IDs of a resource.
 * Implementers must supply the list-based check, the path-parameter variant rejects unless
 * overridden, and a helper turns mixed ID objects into Long values.
 */
package com.me.dmj.core;

import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public interface IdAuthorizer {
    void authorize(String customerIDstr, Long userID, String ResourceID, List<Object> idList) throws Exception;
    
    // Unauthorized unless an implementation overrides it
    default HashMap<String,Object> authorize(String customerIDstr, Long userID, String ResourceID, MultivaluedMap<String,String> pathParameters) throws Exception
    {
        throw new DmjAPIException(DmjCoreErr.getInstance().unauthorized);
    }
    
    default Long[] convertStringListToLongAr(List<Object> idList)
    {
        List<Long> lList = new ArrayList<>();
        for(Object id:idList)
        {
            // Each element goes through its string form, so Integer 5 and "5" both become 5L; a
            // non-numeric element makes parseLong throw NumberFormatException.
            lList.add(Long.parseLong(String.valueOf(id)));
        }
        return lList.toArray(new Long[0]);
    }
}
