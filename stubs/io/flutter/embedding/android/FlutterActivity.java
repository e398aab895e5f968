/*
 * Stand-in for Flutter's embedding, the host of this code; not Flutter itself. Like the real host,
 * onCreate creates a FlutterEngine and hands it to configureFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * configureFlutterEngine does nothing here, whereas Flutter's registers the generated plugins.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate; the Dart side (example, tests) reaches its messenger here. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
