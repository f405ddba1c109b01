/*
 * An immutable value built by UserControllerApi from the server's JSON. There, build and
 * installUrl are always set; versionShort and changeLog may be null.
 */
package org.openapitools.client.model;

/**
 * A release of an app on the update server.
 */
public class AppVersion {
    private final Integer build;
    private final String versionShort;
    private final String changeLog;
    private final String installUrl;

    public AppVersion(Integer build, String versionShort, String changeLog, String installUrl) {
        this.build = build;
        this.versionShort = versionShort;
        this.changeLog = changeLog;
        this.installUrl = installUrl;
    }

    public Integer getBuild() {
        return build;
    }

    public String getVersionShort() {
        return versionShort;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public String getInstallUrl() {
        return installUrl;
    }
}
