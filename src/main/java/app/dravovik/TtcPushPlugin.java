/*
 * Exposes the push service to the web app through Capacitor. start and stop persist the socket URL
 * and the enabled flag, then start or stop PushService; the rest set the shared static state the
 * service reads. Conversation ids from tapped notifications reach JS through a "tap" event when a
 * listener exists, or wait in a static field until takeLaunchTap collects them.
 */
package app.dravovik;

import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// JS bridge for the background push service (registered in MainActivity).
@CapacitorPlugin(
  name = "TtcPush",
  permissions = { @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" }) }
)
public class TtcPushPlugin extends Plugin {
  // Set in load. The static deliverTap called by MainActivity reaches the plugin through it.
  private static TtcPushPlugin instance;
  // A notification tap can arrive before a JS listener exists. Hold it until
  // JS asks.
  private static String pendingTap;

  @Override public void load() { instance = this; }

  static void deliverTap(String conversationId) {
    if (conversationId == null) return;
    // The last argument asks Capacitor to retain the event until a listener consumes it. Without a
    // listener only the newest tap is held, overwriting any earlier one.
    if (instance != null && instance.hasListeners("tap")) {
      JSObject data = new JSObject();
      data.put("conversation_id", conversationId);
      instance.notifyListeners("tap", data, true);
    } else {
      pendingTap = conversationId;
    }
  }

  // Hands over the held tap and clears it, so a tap is delivered only once.
  @PluginMethod public void takeLaunchTap(PluginCall call) {
    JSObject r = new JSObject();
    r.put("conversation_id", pendingTap);
    pendingTap = null;
    call.resolve(r);
  }

  @PluginMethod public void requestPermission(PluginCall call) {
    // Below Android 13 there is no runtime notification permission, so this reports granted
    // without asking.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        getPermissionState("notifications") == PermissionState.GRANTED) {
      JSObject r = new JSObject();
      r.put("granted", true);
      call.resolve(r);
      return;
    }
    requestPermissionForAlias("notifications", call, "permCallback");
  }

  @PermissionCallback
  private void permCallback(PluginCall call) {
    JSObject r = new JSObject();
    // Reports the state after the user answered the system dialog.
    r.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
    call.resolve(r);
  }

  @PluginMethod public void start(PluginCall call) {
    String wsUrl = call.getString("wsUrl");
    if (wsUrl == null) { call.reject("wsUrl required"); return; }
    Context ctx = getContext();
    // Persist before starting so a boot restart can reconnect on its own.
    ctx.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE)
      .edit().putString("ws_url", wsUrl).putBoolean("enabled", true).apply();
    PushService.start(ctx);
    call.resolve();
  }

  @PluginMethod public void stop(PluginCall call) {
    Context ctx = getContext();
    ctx.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE)
      .edit().remove("ws_url").putBoolean("enabled", false).apply();
    PushService.stop(ctx);
    call.resolve();
  }

  @PluginMethod public void setActiveConversation(PluginCall call) {
    // A missing id clears the active conversation and leaves notifications alone.
    PushService.activeConversation = call.getString("id");
    // Opening a chat clears anything stacked for it.
    if (PushService.activeConversation != null) {
      PushService.clearConversation(getContext(), PushService.activeConversation);
    }
    call.resolve();
  }

  @PluginMethod public void setMuted(PluginCall call) {
    JSArray ids = call.getArray("ids");
    // Locks the shared set while it is rebuilt. A missing list throws inside the try and leaves
    // nothing muted; entries are stored as strings, so 3 becomes "3".
    synchronized (PushService.muted) {
      PushService.muted.clear();
      try { for (Object o : ids.toList()) PushService.muted.add(String.valueOf(o)); }
      catch (Exception ignore) { /* missing or malformed list */ }
    }
    call.resolve();
  }
}
