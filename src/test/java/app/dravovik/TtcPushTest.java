/*
 * Tests each TtcPush method through call(), which reads the answer as the script sent back to the
 * WebView and checks it with substring matches. start and stop write ws_url and enabled and start
 * or stop PushService. setActiveConversation and setMuted write PushService's statics.
 * takeLaunchTap and the tap listener pass notification taps to the web side, and requestPermission
 * asks for the notification permission.
 */
package app.dravovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.util.Set;
import okhttp3.WebSocket;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class TtcPushTest extends AppTest {
  @Test public void startStoresUrlAndStartsService() throws Exception {
    launch(new Intent());
    // A missing wsUrl is rejected before anything is stored or started.
    assertTrue(call("start", "{}").contains("\"message\":\"wsUrl required\""));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(call("start", "{\"wsUrl\":\"ws://127.0.0.1:1/ws\"}").contains("\"success\":true"));
    assertEquals("ws://127.0.0.1:1/ws", prefs().getString("ws_url", null));
    assertTrue(prefs().getBoolean("enabled", false));
    assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void stopClearsUrlAndStopsService() throws Exception {
    launch(new Intent());
    call("start", "{\"wsUrl\":\"ws://127.0.0.1:1/ws\"}");
    assertTrue(call("stop", "{}").contains("\"success\":true"));
    assertNull(prefs().getString("ws_url", null));
    assertFalse(prefs().getBoolean("enabled", true));
    assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void setActiveConversationClearsItsNotificationOnly() throws Exception {
    launch(new Intent());
    // Pausing clears appInForeground; otherwise the service would post no notifications at all.
    activity.pause();
    WebSocket peer = startService(upgrade());
    peer.send(message("c1", "dm", "u2", "'body':'hi'"));
    peer.send(message("c2", "dm", "u2", "'body':'yo'"));
    await(() -> notification("c2") != null);
    // Making c1 active removes c1's notification. Clearing it with null removes nothing, so c2's
    // stays.
    call("setActiveConversation", "{\"id\":\"c1\"}");
    assertEquals("c1", PushService.activeConversation);
    assertNull(notification("c1"));
    call("setActiveConversation", "{\"id\":null}");
    assertNull(PushService.activeConversation);
    assertNotNull(notification("c2"));
  }

  @Test public void setMutedReplacesTheSet() throws Exception {
    launch(new Intent());
    call("setMuted", "{\"ids\":[\"c1\",\"c2\"]}");
    // Each call replaces the whole set rather than adding to it, and a call without ids empties
    // it.
    call("setMuted", "{\"ids\":[\"c3\"]}");
    assertEquals(Set.of("c3"), PushService.muted);
    call("setMuted", "{}");
    assertTrue(PushService.muted.isEmpty());
  }

  @Test public void tapsReachTheWebSide() throws Exception {
    launch(new Intent().putExtra(PushService.EXTRA_CONV, "c1"));
    assertTrue(call("takeLaunchTap", "{}").contains("\"conversation_id\":\"c1\""));
    // A launch tap is handed out once; the second call no longer contains it.
    assertFalse(call("takeLaunchTap", "{}").contains("c1"));
    activity.newIntent(new Intent().putExtra(PushService.EXTRA_CONV, "c2"));
    assertTrue(call("takeLaunchTap", "{}").contains("\"conversation_id\":\"c2\""));
    call("addListener", "{\"eventName\":\"tap\"}");
    // With a tap listener added, a new tap arrives as an event on the addListener callback instead
    // of waiting for takeLaunchTap.
    activity.newIntent(new Intent().putExtra(PushService.EXTRA_CONV, "c3"));
    shadowOf(Looper.getMainLooper()).idle();
    String event = shadowOf(activity.get().getBridge().getWebView()).getLastEvaluatedJavascript();
    assertTrue(event, event.contains("\"callbackId\":\"addListener\"") && event.contains("\"conversation_id\":\"c3\""));
  }

  @Test public void requestPermissionAsksWhenNotGranted() throws Exception {
    MainActivity a = launch(new Intent());
    // Robolectric grants no permission by default, so this triggers a request. A denied result
    // answers granted false, and once granted the call answers true.
    call("requestPermission", "{}");
    ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
    String answer = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
    assertTrue(answer, answer.contains("\"methodName\":\"requestPermission\"") && answer.contains("\"granted\":false"));
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(call("requestPermission", "{}").contains("\"granted\":true"));
  }
}
