// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services is
// present but the user must update or enable it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
