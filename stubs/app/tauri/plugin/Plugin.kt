// Stand-in for Tauri's Android plugin runtime (JSObject, Invoke, Plugin), which can't be had here:
// the members this app calls, with the answers kept where the start command and tests read them.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.tauri.annotation.ActivityCallback
import org.json.JSONObject
import java.util.UUID

class JSObject(json: String = "{}") : JSONObject(json) {
  override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

  override fun getString(name: String): String = super.getString(name)
}

class Invoke(private val args: JSObject = JSObject()) {
  @Volatile var resolved: JSObject? = null
  @Volatile var rejected: String? = null

  fun getArgs() = args

  fun resolve() = resolve(JSObject())

  /**
   * Here the answer is only stored in resolved or rejected, while Tauri's Invoke sends it back to
   * the JavaScript caller.
   */
  fun resolve(data: JSObject) {
    resolved = data
  }

  fun reject(message: String) {
    rejected = message
  }
}

abstract class Plugin(private val activity: Activity) {
  // Launches the intent through the activity's result registry; its result goes to the
  // @ActivityCallback method named callbackName.
  fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
    val callback = javaClass.methods.first { it.name == callbackName && it.isAnnotationPresent(ActivityCallback::class.java) }
    (activity as ComponentActivity).activityResultRegistry
      .register(UUID.randomUUID().toString(), ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        callback.invoke(this, invoke, result)
      }
      .launch(intent)
  }
}
