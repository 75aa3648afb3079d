// Stand-in for the Flutter engine's activity, which can't be had here: a plain Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
