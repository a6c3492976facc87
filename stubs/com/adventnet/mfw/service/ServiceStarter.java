/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.mfw.service;

import com.me.idps.core.IDPSService;

public class ServiceStarter {

    /**
     * Starts the server's services; here the one service is this library's.
     */
    public static void initServices() {
        new IDPSService().start();
    }
}
