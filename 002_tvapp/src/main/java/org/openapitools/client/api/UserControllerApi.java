/*
 * Fetches the latest release of a package from the update server with a synchronous GET. execute
 * blocks the calling thread, so callers must not run it on the main thread. Failures all arrive as
 * ApiException: a base path that does not parse, a non-2xx status (with its body), or an I/O or
 * JSON error.
 */
package org.openapitools.client.api;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.openapitools.client.ApiClient;
import org.openapitools.client.ApiException;
import org.openapitools.client.model.AppVersion;

import java.io.IOException;

public class UserControllerApi {
    private ApiClient apiClient = new ApiClient();
    private final OkHttpClient httpClient = new OkHttpClient();

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET {basePath}/app/latest-version?packageName=...: the latest release of the package.
     */
    public AppVersion userControllerGetLatestAppVersion(String packageName) throws ApiException {
        // HttpUrl.parse returns null for anything that is not an http or https URL.
        HttpUrl base = HttpUrl.parse(apiClient.getBasePath());
        if (base == null) {
            throw new ApiException("bad base path", apiClient.getBasePath());
        }
        HttpUrl url = base.newBuilder().addPathSegments("app/latest-version")
                .addQueryParameter("packageName", packageName).build();
        try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            // The body is read before the status check, so an error carries it.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException("HTTP " + response.code(), body);
            }
            JSONObject json = new JSONObject(body);
            // build and installUrl are required, and a missing one becomes an ApiException.
            // versionShort and changeLog are null when absent.
            return new AppVersion(json.getInt("build"), json.optString("versionShort", null),
                    json.optString("changeLog", null), json.getString("installUrl"));
        } catch (IOException | JSONException e) {
            throw new ApiException(e);
        }
    }
}
