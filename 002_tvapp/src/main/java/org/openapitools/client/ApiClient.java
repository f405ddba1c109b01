package org.openapitools.client;

/**
 * The update server's address: the system property xuanwu.api.basePath, by default the
 * production server.
 */
public class ApiClient {
    private String basePath = System.getProperty("xuanwu.api.basePath", "https://service.example");

    public String getBasePath() {
        return basePath;
    }
}
