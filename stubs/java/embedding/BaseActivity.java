// Stand-in for the Flutter engine's activity base class: Flutter is not served here, so only what the app calls.
package embedding;

import android.app.Activity;

public class BaseActivity extends Activity {
}
