/*
 * Holds the sync base address; the field is public and can be reassigned.
 */
package com.fennenex.app.dimens;

/**
 * Server-side API endpoints
 */
public class ServerConfig {
    public static String syncUrl = "https://sync.example/frmJavaSync.aspx?";
}
