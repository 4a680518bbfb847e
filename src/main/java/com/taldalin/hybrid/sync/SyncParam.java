/*
 * Plain holder for one sync run's addresses and roots, filled by a single constructor call. Only
 * appVerCheckUrl has a setter, so it is the one value that can change after construction. Nothing
 * is checked or defaulted here, so nulls and empty strings pass straight through to whoever reads
 * them.
 */
package com.taldalin.hybrid.sync;

/**
 * Addresses and roots of one sync run (built by PreludeActivity, read by SyncDBAndPagesTask).
 */
public class SyncParam {

    private String appId;
    private String dbMetaUrl;
    private String entities;
    private String dirUrl;
    private String remoteWWWRoot;
    private String localPathRoot;
    private String remoteBzRoot;
    private String fileDownloadUrl;
    private String appVerCheckUrl;
    /**
     * The last update time is kept as text and is not parsed here.
     */
    private String lastUpdateTime;
    private String appUpdateUrl;
    private String zipWWWRoot;

    /**
     * All twelve arguments are Strings taken in field order. Swapping two of them still compiles,
     * so callers must keep the order exact.
     */
    public SyncParam(String appId, String dbMetaUrl, String entities, String dirUrl,
                     String remoteWWWRoot, String localPathRoot, String remoteBzRoot,
                     String fileDownloadUrl, String appVerCheckUrl, String lastUpdateTime,
                     String appUpdateUrl, String zipWWWRoot) {
        this.appId = appId;
        this.dbMetaUrl = dbMetaUrl;
        this.entities = entities;
        this.dirUrl = dirUrl;
        this.remoteWWWRoot = remoteWWWRoot;
        this.localPathRoot = localPathRoot;
        this.remoteBzRoot = remoteBzRoot;
        this.fileDownloadUrl = fileDownloadUrl;
        this.appVerCheckUrl = appVerCheckUrl;
        this.lastUpdateTime = lastUpdateTime;
        this.appUpdateUrl = appUpdateUrl;
        this.zipWWWRoot = zipWWWRoot;
    }

    public String getAppId() {
        return appId;
    }

    public String getDbMetaUrl() {
        return dbMetaUrl;
    }

    public String getEntities() {
        return entities;
    }

    public String getDirUrl() {
        return dirUrl;
    }

    public String getRemoteWWWRoot() {
        return remoteWWWRoot;
    }

    public String getLocalPathRoot() {
        return localPathRoot;
    }

    public String getRemoteBzRoot() {
        return remoteBzRoot;
    }

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public String getAppVerCheckUrl() {
        return appVerCheckUrl;
    }

    /**
     * Lets a caller replace the version check address on an already built instance.
     */
    public void setAppVerCheckUrl(String appVerCheckUrl) {
        this.appVerCheckUrl = appVerCheckUrl;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getAppUpdateUrl() {
        return appUpdateUrl;
    }

    public String getZipWWWRoot() {
        return zipWWWRoot;
    }
}
