/*
 * Empty interface with no methods, so implementing it only tags a class by type.
 */
package com.fennenex.lib.listeners;

public interface OptionalMarker {
}
