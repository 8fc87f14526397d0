// Stand-in for the ad service's start status (an ad service is not rebuilt).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
