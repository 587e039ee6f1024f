// Stand-in for Fabric's kit type: the base of what Fabric.with starts (here Crashlytics).
package io.fabric.sdk.android;

public abstract class Kit {
}
