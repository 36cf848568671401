/*
 * Binder-style interface, since it extends IInterface, for a measurement service in which most
 * calls pass an o4_2 alongside their payload. Every method except onEvent, onEventTriggered and
 * getUserPropertiesForMetadata declares RemoteException, so callers of those must handle a failed
 * remote call.
 */
package app.measurement.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.d_2;
import com.google.android.gms.measurement.internal.e4_2;
import com.google.android.gms.measurement.internal.o4_2;
import com.google.android.gms.measurement.internal.v_2;

import java.util.List;

public interface MeasurementService extends IInterface {

    void setDefaultEventParams(Bundle params, o4_2 metadata) throws RemoteException;

    void initializeApp(o4_2 metadata) throws RemoteException;

    void logEvent(d_2 event, o4_2 metadata) throws RemoteException;

    void onEvent(d_2 event);

    void logEventWithMetadata(v_2 event, o4_2 metadata) throws RemoteException;

    void onEventTriggered(v_2 event, String appId, String origin);

    void storeUserProperty(e4_2 userProperty, o4_2 metadata) throws RemoteException;

    void clearAppData(o4_2 metadata) throws RemoteException;

    /**
     * Returns a byte array for a v_2 event under the given app id; the signature fixes no
     * encoding.
     */
    byte[] getEventBytes(v_2 event, String appId) throws RemoteException;

    void unregisterApp(o4_2 metadata) throws RemoteException;

    String getAppInstanceId(o4_2 metadata) throws RemoteException;

    /**
     * Identifies the app by a plain app id string, whereas getUserPropertiesForApp identifies it
     * by an o4_2.
     */
    List getUserProperties(String appId, String origin, String name, boolean includeInternal) throws RemoteException;

    List getUserPropertiesForMetadata(o4_2 metadata, boolean includeInternal);

    List getUserPropertiesForApp(String origin, String name, boolean includeInternal, o4_2 metadata) throws RemoteException;

    List getConditionalUserPropertiesForApp(String origin, String name, o4_2 metadata) throws RemoteException;

    /**
     * String-keyed counterpart of getConditionalUserPropertiesForApp, which takes an o4_2 instead
     * of an app id.
     */
    List getConditionalUserProperties(String appId, String origin, String name) throws RemoteException;

    void beginSession(o4_2 metadata) throws RemoteException;

    /**
     * The long comes first, ahead of the three string arguments.
     */
    void resetData(long time, String appId, String origin, String name) throws RemoteException;
}
