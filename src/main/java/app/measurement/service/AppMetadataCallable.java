/*
 * Wraps an owner and app id so that each call() builds a new A6 named "internal.appMetadata"
 * around a new y1_2 made from those two values.
 */
package app.measurement.service;

import com.google.android.gms.internal.measurement.A6;
import com.google.android.gms.measurement.internal.E1_2;
import com.google.android.gms.measurement.internal.y1_2;

import java.util.concurrent.Callable;

public final class AppMetadataCallable implements Callable {

    public final E1_2 owner;
    public final String appId;

    public AppMetadataCallable(E1_2 owner, String appId) {
        this.owner = owner;
        this.appId = appId;
    }

    @Override
    public final Object call() {
        return new A6("internal.appMetadata", new y1_2(owner, appId));
    }
}
