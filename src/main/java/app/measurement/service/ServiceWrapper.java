/*
 * Holds a single K1_2, passed in at construction, in a public final field.
 */
package app.measurement.service;

import com.google.android.gms.measurement.internal.K1_2;

public final class ServiceWrapper {

    public final K1_2 onCompletionListener;

    public ServiceWrapper(K1_2 onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }
}
