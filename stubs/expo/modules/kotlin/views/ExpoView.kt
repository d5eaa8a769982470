// Stand-in for the React Native host's Expo module core, which can't run here: only what this
// module calls.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout

import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout: Boolean = false
}
