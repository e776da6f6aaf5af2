/*
 * Stand-in for an unknown start-up library that no registry serves: it does nothing.
 */
package library.startup;

import android.content.Context;

public class StartupInitializer {
    public static void init(Context context) {
    }
}
