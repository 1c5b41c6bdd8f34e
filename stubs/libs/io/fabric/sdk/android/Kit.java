// Stand-in for Fabric's Kit, the base of the services Fabric.with takes (here only Crashlytics).
package io.fabric.sdk.android;

public abstract class Kit {
}
