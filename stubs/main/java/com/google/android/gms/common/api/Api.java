// Stand-in for Google Play services sign-in (Api): a token naming an API added to a client.
package com.google.android.gms.common.api;

public class Api<O> {
}
