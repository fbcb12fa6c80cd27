// Stand-in for androidx.appcompat's AppCompatActivity, which Maven Central serves only as an AAR
// with resources that Debian's aapt can't link: a plain android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
