// Stand-in for Google Play services' Api (not served here): what GoogleApiClient.Builder.addApi
// takes; the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
