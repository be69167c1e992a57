// Stand-in for the debug-runtime hook that the IDE which built this app injects to pass the
// app's log to the IDE. That IDE is a host program that is not here, so the hook does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

	public static void onContext(Context context, String debuggerPackageName) {
	}
}
