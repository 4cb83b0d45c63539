// Stand-in for a ZXing scanner internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package com.journeyapps.barcodescanner;

public class BarcodeView {
}
