// Stand-in for Kalle's settings (com.yanzhenjie.kalle.KalleConfig), written from this project's callers;
// not the maker's code. Holds the connect and read timeouts.
package com.yanzhenjie.kalle;

import java.util.concurrent.TimeUnit;

public final class KalleConfig {
    final int connectTimeout;
    final int readTimeout;

    private KalleConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int connectTimeout = 10000;
        private int readTimeout = 10000;

        private Builder() {
        }

        public Builder connectionTimeout(int timeout, TimeUnit unit) {
            connectTimeout = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(int timeout, TimeUnit unit) {
            readTimeout = (int) unit.toMillis(timeout);
            return this;
        }

        public KalleConfig build() {
            return new KalleConfig(this);
        }
    }
}
