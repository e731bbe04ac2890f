// Stand-in for Google Play services' exception of the same name, which is not rebuilt here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
