/* Stand-in for the Play services advertising ID (an ad service, not to be had here). */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
