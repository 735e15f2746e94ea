// Stand-in for firebase-common's FirebaseOptions.
package com.google.firebase;

public final class FirebaseOptions {
    private final String databaseUrl;

    private FirebaseOptions(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public static final class Builder {
        private String databaseUrl;

        /**
         * The argument is ignored here, as in setApiKey; the real builder keeps both, and its
         * build fails without an application ID.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(databaseUrl);
        }
    }
}
