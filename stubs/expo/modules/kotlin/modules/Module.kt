// Stand-in for the React Native host's Expo module core, which can't run here: only what this
// module calls. It keeps what a definition registers, so that the host's part can create the view,
// set its props and call its functions by name, with values already of the right types: no JS
// engine, no type conversion, no threads.
package expo.modules.kotlin.modules

import android.content.Context
import kotlin.reflect.KClass

import expo.modules.kotlin.AppContext

abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val view: ViewDefinition<*>)

fun Module.ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).let { ModuleDefinitionData(it.name, it.view) }

class ModuleDefinitionBuilder {
  internal var name = ""
  internal lateinit var view: ViewDefinition<*>

  fun Name(name: String) {
    this.name = name
  }

  fun <T : android.view.View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(body)
  }
}

class ViewDefinition<T : android.view.View>(private val viewClass: KClass<T>) {
  var events: List<String> = emptyList()
    private set
  private val props = mutableMapOf<String, (T, Any?) -> Unit>()
  private val functions = mutableMapOf<String, (T, List<Any?>) -> Unit>()

  fun Events(vararg names: String) {
    events = names.toList()
  }

  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, body: (view: T, value: P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun AsyncFunction(name: String, body: (view: T) -> Unit) {
    functions[name] = { view, _ -> body(view) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A, B> AsyncFunction(name: String, body: (view: T, A, B) -> Unit) {
    functions[name] = { view, args -> body(view, args[0] as A, args[1] as B) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A, B, C> AsyncFunction(name: String, body: (view: T, A, B, C) -> Unit) {
    functions[name] = { view, args -> body(view, args[0] as A, args[1] as B, args[2] as C) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A, B, C, D> AsyncFunction(name: String, body: (view: T, A, B, C, D) -> Unit) {
    functions[name] = { view, args -> body(view, args[0] as A, args[1] as B, args[2] as C, args[3] as D) }
  }

  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  @Suppress("UNCHECKED_CAST")
  fun setProp(view: android.view.View, name: String, value: Any?) {
    props.getValue(name)(view as T, value)
  }

  @Suppress("UNCHECKED_CAST")
  fun callFunction(view: android.view.View, name: String, vararg args: Any?) {
    functions.getValue(name)(view as T, args.toList())
  }
}
