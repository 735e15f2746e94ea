// Stand-in for Google's User Messaging Platform (com.google.android.ump) ConsentInformation.
package com.google.android.ump;

public interface ConsentInformation {
    boolean canRequestAds();
}
