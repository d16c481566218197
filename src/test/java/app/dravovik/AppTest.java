/*
 * Base class for Robolectric tests of the app. `launch` starts MainActivity, and `call` drives the
 * TtcPush plugin the way its web side does. `startService` runs PushService against a local
 * MockWebServer, and each WebSocket upgrade the server accepts puts its server end into `peers`.
 * PushService keeps its state in statics, so they are reset before every test, and the service and
 * server are shut down after it. `call` needs `launch` first, and `startService` queues the
 * server's answer before the service connects.
 */
package app.dravovik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Shared setup: MainActivity on Robolectric, JS calls through the bridge, the realtime server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  final Application app = RuntimeEnvironment.getApplication();
  final MockWebServer server = new MockWebServer();
  /**
   * Filled on the MockWebServer thread when an upgraded socket opens; the test thread takes from
   * it with a timed poll.
   */
  final BlockingQueue<WebSocket> peers = new LinkedBlockingQueue<>();
  ActivityController<MainActivity> activity;
  ServiceController<PushService> service;

  /**
   * These statics belong to PushService rather than to any instance, so without this a value set
   * in one test would still be there in the next.
   */
  @Before public void resetStatics() {
    PushService.appInForeground = false;
    PushService.activeConversation = null;
    PushService.muted.clear();
    PushService.pending.clear();
  }

  @After public void shutDown() throws Exception {
    // Null in tests that never started a service.
    if (service != null) service.destroy();
    server.shutdown();
  }

  SharedPreferences prefs() { return app.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE); }

  /**
   * The WebView package must be set before setup(), because Capacitor reads it while MainActivity
   * is created, started and resumed.
   */
  MainActivity launch(Intent intent) {
    // The host's part: Capacitor asks which WebView the device has.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return activity.get();
  }

  /** Calls TtcPush the way its JS side does; returns the script that answers it. */
  String call(String method, String options) throws Exception {
    Bridge bridge = activity.get().getBridge();
    MessageHandler js = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    // options is spliced in as raw text and must be a JSON object, for example "{}" or
    // "{\"id\":null}".
    js.postMessage("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"TtcPush\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    // Plugin calls run on the bridge's private taskHandler looper. It is drained first, then the
    // main looper, where the answer is evaluated into the WebView.
    Field tasks = Bridge.class.getDeclaredField("taskHandler");
    tasks.setAccessible(true);
    shadowOf(((Handler) tasks.get(bridge)).getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
  }

  /** Starts PushService on ws_url pointing at the server, as TtcPush.start leaves it; returns the server's end. */
  WebSocket startService(MockResponse answer) throws Exception {
    // Queued before the service starts, so this is the answer to its first connection.
    server.enqueue(answer);
    // commit() writes synchronously, so the URL and flag are already stored when the service reads
    // them on start.
    prefs().edit().putString("ws_url", server.url("/ws").toString()).putBoolean("enabled", true).commit();
    service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
    // Null after 5 s if no upgrade opened, which is what happens when answer is a plain HTTP error
    // such as 401.
    return peers.poll(5, TimeUnit.SECONDS);
  }

  MockResponse upgrade() {
    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response r) { peers.add(ws); }
      // Echoes the close with 1000 so the closing handshake completes on both ends.
      @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
    });
  }

  Notification notification(String key) {
    // Looks the notification up by the key's hashCode as its id, for example "c1" gives 99*31+49 =
    // 3118. It is null when nothing with that id is posted.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(key.hashCode());
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls for about 5 s (250 rounds of 20 ms). Each round idles the main looper so work posted
    // there can run. The assert then fails the test if the condition never held.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** A message.created event; fields are the message's own, besides conversation_id and author. */
  static String message(String conv, String convType, String author, String fields) {
    // Single-quoted JSON, so the receiving parser must accept single quotes. fields always follows
    // a comma, so it must not be empty. For example, ("c1","dm","u2","'body':'hi'") yields a dm
    // titled Team from author u2 named Ann with body hi.
    return "{'type':'message.created','conversation':{'type':'" + convType + "','title':'Team'},'message':{'conversation_id':'"
        + conv + "','author':{'id':'" + author + "','display_name':'Ann'}," + fields + "}}";
  }
}
