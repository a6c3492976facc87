/*
 * Holds an immutable set of address settings (HTTPS port, server, machine name and FQDN) built
 * through a nested Builder. newBuilder starts from defaults (port -1, all strings null), and
 * toBuilder copies an existing model, so a caller can change a few fields and call build.
 * Construction logs the server and the final port. In the Csez environment it also replaces a
 * non-positive port with one picked by product flavour.
 */
package com.me.dmj.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.util.DmjUtil;

import java.util.logging.Level;

public final class NatModel {
    private final int httpsPort;
    private final String server;
    private final String machineName;
    private final String fqdn;

    /**
     * A null builder is reached only from the no-arg constructor, which then takes the same
     * defaults that a fresh Builder carries.
     */
    private NatModel(Builder builder) {
        boolean isNull = (builder == null);
        int tempHttpsPort = !isNull ? builder.getHttpsPort() : getDefaultHttpsPort();
        this.server = !isNull ? builder.getServer() : getDefaultServer();
        this.machineName = !isNull ? builder.getMachineName() : getDefaultMachineName();
        this.fqdn = !isNull ? builder.getFQDN() : getDefaultFQDN();
        DmFactoryProvider.LOGGER.log(Level.INFO, "NatModel server {0}", this.server);
        if (DmjUtil.isCsez()) {
            // Only a port of zero or less is replaced, so a port the caller set is kept. Example:
            // a builder left at the default -1 in a SAS setup ends with 443.
            if (tempHttpsPort <= 0) {
                if (CustomerInfoUtil.isSAS()) {
                    tempHttpsPort = 443;
                } else {
                    // If neither isMDMP nor isDC holds, the port stays non-positive. If both hold,
                    // the isDC check runs second and its value wins.
                    if (CustomerInfoUtil.isMDMP()) {
                        if (CustomerInfoUtil.getInstance().isMSP()) {
                            tempHttpsPort = 9343;
                        } else {
                            tempHttpsPort = 9383;
                        }
                    }
                    if (CustomerInfoUtil.isDC()) {
                        if (CustomerInfoUtil.getInstance().isMSP()) {
                            tempHttpsPort = 8041;
                        } else {
                            tempHttpsPort = 8383;
                        }
                    }
                }
            }
        }
        // The port is assigned once, after every fallback, so the field can stay final.
        this.httpsPort = tempHttpsPort;
        DmFactoryProvider.LOGGER.log(Level.INFO, "NatModel httpsPort {0}", this.httpsPort);
    }

    private NatModel() {
        this(null);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private int httpsPort;
        private String server;
        private String machineName;
        private String fqdn;

        /**
         * A null model gives the defaults; otherwise every field is copied. toBuilder().build()
         * therefore reproduces the model, and a port already resolved stays positive and is not
         * replaced again.
         */
        private Builder(NatModel natModel) {
            boolean isNull = (natModel == null);
            this.httpsPort = !isNull ? natModel.getHttpsPort() : getDefaultHttpsPort();
            this.server = !isNull ? natModel.getServer() : getDefaultServer();
            this.machineName = !isNull ? natModel.getMachineName() : getDefaultMachineName();
            this.fqdn = !isNull ? natModel.getFQDN() : getDefaultFQDN();
        }

        private int getHttpsPort() {
            return httpsPort;
        }

        private String getServer() {
            return server;
        }

        private String getMachineName() {
            return machineName;
        }

        private String getFQDN() {
            return fqdn;
        }

        /**
         * Each setter returns the same builder for chaining and stores its value without any
         * check.
         */
        public Builder setHttpsPort(int httpsPort) {
            this.httpsPort = httpsPort;
            return this;
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        public Builder setMachineName(String machineName) {
            this.machineName = machineName;
            return this;
        }

        public Builder setFQDN(String fqdn) {
            this.fqdn = fqdn;
            return this;
        }

        public NatModel build() {
            return new NatModel(this);
        }

    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getServer() {
        return server;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getFQDN() {
        return fqdn;
    }

    /**
     * The value -1 marks the port as unset, which the Csez branch of the constructor treats as
     * needing a flavour default.
     */
    private static int getDefaultHttpsPort() {
        return -1;
    }

    private static String getDefaultServer() {
        return null;
    }

    private static String getDefaultMachineName() {
        return null;
    }

    private static String getDefaultFQDN() {
        return null;
    }

}
