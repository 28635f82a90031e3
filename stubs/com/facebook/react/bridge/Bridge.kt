// Stand-in for React Native's bridge classes (see README: stubs/); only what this project calls.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** Keeps what is pushed, so that the front end's side can read it back. */
class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) {
    add(map)
  }
}

/** Keeps what is put, so that the front end's side can read it back. */
class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putInt(key: String, value: Int) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic fun createArray(): WritableArray = WritableArray()

  @JvmStatic fun createMap(): WritableMap = WritableMap()
}

/** The context that native modules get; the front end finds a module here by its name. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal val nativeModules = HashMap<String, NativeModule>()

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]
}

/**
 * The constructor argument is dropped here, whereas React Native's class keeps the context and
 * returns it from getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule
