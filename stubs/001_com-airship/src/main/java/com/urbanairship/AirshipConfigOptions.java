// Stand-in for the Airship SDK's configuration (com.urbanairship.AirshipConfigOptions): the app keys
// and whether the app runs against the production or the development project.
package com.urbanairship;

/**
 * This stub holds only four settings and keeps no production key or secret. The public Airship
 * class carries production credentials among many other options.
 */
public class AirshipConfigOptions {
    public final boolean inProduction;
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String fcmSenderId;

    private AirshipConfigOptions(Builder builder) {
        inProduction = builder.inProduction;
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        fcmSenderId = builder.fcmSenderId;
    }

    public static class Builder {
        private boolean inProduction = true;
        private String developmentAppKey;
        private String developmentAppSecret;
        private String fcmSenderId;

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setDevelopmentAppKey(String key) {
            this.developmentAppKey = key;
            return this;
        }

        public Builder setDevelopmentAppSecret(String secret) {
            this.developmentAppSecret = secret;
            return this;
        }

        public Builder setFcmSenderId(String senderId) {
            this.fcmSenderId = senderId;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
