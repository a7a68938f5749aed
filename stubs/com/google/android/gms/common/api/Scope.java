// Stand-in for Google Play services' Scope (not served here): what GoogleApiClient.Builder.addScope
// takes; the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Scope {
}
