// Stands in for Fabric's Kit (io.fabric.sdk.android): a kit that Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
