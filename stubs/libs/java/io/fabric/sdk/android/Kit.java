/* Stand-in for the Fabric SDK, which no registry serves: a kit is only something Fabric.with accepts. */
package io.fabric.sdk.android;

/**
 * A component started through Fabric.with.
 */
public abstract class Kit {
}
