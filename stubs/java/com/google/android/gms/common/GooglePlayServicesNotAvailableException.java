// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services is
// missing and cannot be repaired.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
