// Stand-in for the X5 SDK geolocation callback, not served: wraps the system WebView's callback.
package com.tencent.smtt.export.external.interfaces;

public interface GeolocationPermissionsCallback {
    void invoke(String origin, boolean allow, boolean retain);
}
