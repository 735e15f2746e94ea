package org.bradarex.apprtc;

public class ClientCredentials {

    // Fallback API root when no server URL is stored
    public static String defaultRootUrl = "https://default-api.example/_ah/api/";
}
