/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
