// Stand-in for the React Native host's Expo module core, which can't run here: only what this
// module calls.
package expo.modules.kotlin.viewevent

import kotlin.reflect.KProperty

import expo.modules.kotlin.views.ExpoView

/** A view's event, named after its property: invoking it hands the payload to the host. */
class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (T) -> Unit = { payload ->
    thisRef.appContext.onViewEvent(thisRef, property.name, payload)
  }
}
