/*
 * Launch activity: hands itself to ADRTLogCatReader.onContext before the usual activity setup,
 * then shows the main layout.
 */
package com.fenmevia.webkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui1");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

	}

}
