/*
 * Declares a measurement front end that logs events, sets consent defaults, user properties and
 * the user id, reads and clears conditional user properties, and reports the instance id, app id,
 * app name, time and current screen name.
 */
package app.measurement.service;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementProxy {

    void logEvent(String origin, String name, Bundle params);

    void setConsentDefaults(Bundle params);

    void setUserProperty(String origin, String name, Bundle value);

    int getMaxUserProperties(String origin);

    List getConditionalUserProperties(String origin, String namePrefix);

    void clearConditionalUserProperty(String name);

    Map getUserProperties(String origin, String name, boolean includeInternal);

    void setUserId(String userId);

    String getAppInstanceId();

    String getGmpAppId();

    String getAppName();

    long getTime();

    String getCurrentScreenName();
}
