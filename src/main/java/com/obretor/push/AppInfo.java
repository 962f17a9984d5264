/*
 * Identifies an app to the push server by id, key, channel and package.
 */
package com.obretor.push;

/**
 * An app that the push connection serves.
 */
public final class AppInfo {
    public int appId;
    public String appKey;
    public String channel;
    public String packageName;
}
