package callback;

import android.bluetooth.le.AdvertisingSetCallback;

/** The callback of ADVClient's advertising set. */
public abstract class AdvertisingCallback extends AdvertisingSetCallback {
}
