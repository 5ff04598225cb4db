// Stand-in for Fabric's kit type (crash reporting service, not rebuilt here).
package io.fabric.sdk.android;

public abstract class Kit {
}
