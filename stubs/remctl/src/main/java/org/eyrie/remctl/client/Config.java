/*
 * Stand-in for org.eyrie.remctl.client.Config of the remctl Java client: where the server listens
 * (host and port) and the login context. The login context is only kept: Kerberos sign-in is not
 * rebuilt, the stand-in talks plain TCP.
 */
package org.eyrie.remctl.client;

import javax.security.auth.login.LoginContext;

public class Config {

    private final String hostname;
    private final int port;
    private final LoginContext loginContext;

    private Config(Builder builder) {
        this.hostname = builder.hostname;
        this.port = builder.port;
        this.loginContext = builder.loginContext;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public static class Builder {

        private String hostname;
        private int port = 4373;
        private LoginContext loginContext;

        public Builder withHostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder withPort(int port) {
            this.port = port;
            return this;
        }

        public Builder withLoginContext(LoginContext loginContext) {
            this.loginContext = loginContext;
            return this;
        }

        public Config build() {
            if (hostname == null) {
                throw new IllegalStateException("hostname is required");
            }
            return new Config(this);
        }
    }
}
