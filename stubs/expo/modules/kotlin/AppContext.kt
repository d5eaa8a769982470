// Stand-in for the React Native host's Expo module core, which can't run here: only what this
// module calls.
package expo.modules.kotlin

import android.view.View

/** The host's context; here it carries the listener through which the host receives view events. */
class AppContext(val onViewEvent: (view: View, name: String, payload: Any?) -> Unit)
