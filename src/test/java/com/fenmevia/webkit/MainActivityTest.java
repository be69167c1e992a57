/*
 * Launches MainActivity under Robolectric and checks that its content frame holds one view that
 * matches a fresh inflation of the main layout by class and direct child count.
 */
package com.fenmevia.webkit;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsMainLayout() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The reference copy is never attached; only its class and child count are compared.
		View main = activity.getLayoutInflater().inflate(R.layout.main, null);
		assertEquals(1, content.getChildCount());
		assertEquals(main.getClass(), content.getChildAt(0).getClass());
		assertEquals(((ViewGroup) main).getChildCount(), ((ViewGroup) content.getChildAt(0)).getChildCount());
	}
}
