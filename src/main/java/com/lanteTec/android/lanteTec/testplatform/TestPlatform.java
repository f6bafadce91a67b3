package com.lanteTec.android.lanteTec.testplatform;

import android.app.Activity;

/**
 * A next screen of the larger program: it receives the extras that the search list sends.
 */
public class TestPlatform extends Activity {
}
