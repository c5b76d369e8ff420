// Stand-in for Google Play services sign-in (ConnectionResult): the app only names the type; the
// stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
