/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.authentication;

/**
 * Who a request runs as: the user and the login, set by the server's login.
 */
public class Credential {

    private final Long userId;
    private final Long loginId;

    public Credential(Long userId, Long loginId) {
        this.userId = userId;
        this.loginId = loginId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }
}
