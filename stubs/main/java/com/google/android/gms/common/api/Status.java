// Stand-in for Google Play services sign-in (Status): only the members the app calls.
package com.google.android.gms.common.api;

public class Status {
}
