/*
 * Runs a sticky foreground service that holds one OkHttp WebSocket to the URL stored in shared
 * preferences and turns incoming JSON events into notifications. onStartCommand posts the
 * minimum-priority connection notification, then connect opens the socket. Closes and failures go
 * through reconnect, which either stops the service on an auth rejection or schedules another
 * connect with a growing delay. handle filters events on the socket's callback thread and posts
 * the notification work to the main-thread handler, where notify stacks recent lines per key and
 * posts one notification per key. MainActivity and the plugin write the static fields for
 * foreground state, active conversation and mutes.
 */
package app.dravovik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

// Keeps a low priority foreground connection to the realtime socket so that
// messages in background conversations produce Android notifications.
// While the app is in front no message notifications are posted.
public class PushService extends Service {
  /**
   * Preferences file shared with BootReceiver and the plugin; the keys "ws_url" and "enabled"
   * decide whether the service may run.
   */
  static final String PREFS = "ttc_push";
  static final String CH_MESSAGES = "messages";
  static final String CH_CONNECTION = "connection";
  /**
   * Notification id of the ongoing connection notification; message notifications use the hash of
   * their key instead.
   */
  static final int FG_ID = 1;
  static final String EXTRA_CONV = "conversation_id";

  // Updated from the WebView and MainActivity.
  static volatile boolean appInForeground = false;
  /**
   * Set by the plugin's setActiveConversation.
   */
  static volatile String activeConversation = null;
  /**
   * Replaced as a whole by the plugin's setMuted and read by handle to drop events for a muted
   * conversation.
   */
  static final Set<String> muted = new HashSet<>();
  // conversation_id -> recent unread lines, so stacked notifications show history.
  static final Map<String, List<String>> pending = new HashMap<>();

  /**
   * Null whenever no connection is open or pending, which lets onStartCommand and a delayed
   * reconnect skip opening a second one.
   */
  private WebSocket socket;
  private OkHttpClient client;
  /**
   * Number of reconnects since the last successful open; it drives the backoff and is reset in
   * onOpen.
   */
  private int retry = 0;
  /**
   * Set in onDestroy so that the close it triggers does not schedule a new connection.
   */
  private boolean stopped = false;
  /**
   * Own user id taken from the "hello" event. Until it arrives, own messages are not filtered out.
   */
  private String myId;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public static void start(Context ctx) {
    Intent i = new Intent(ctx, PushService.class);
    // On Android 8 and later a service started this way must call startForeground soon after,
    // which onStartCommand does first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
    else ctx.startService(i);
  }

  public static void stop(Context ctx) {
    ctx.stopService(new Intent(ctx, PushService.class));
  }

  static void createChannels(Context ctx) {
    // Before Android 8 there are no channels, and notifications are posted without them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    NotificationChannel msg = new NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH);
    msg.setDescription("New messages from people and agents");
    nm.createNotificationChannel(msg);
    NotificationChannel conn = new NotificationChannel(CH_CONNECTION, "Background connection", NotificationManager.IMPORTANCE_MIN);
    conn.setDescription("Keeps DravoVik connected so messages arrive instantly");
    conn.setShowBadge(false);
    nm.createNotificationChannel(conn);
  }

  /**
   * Uses the same key hash as the id notify posts under, so it removes the stacked lines and the
   * visible notification together. A null id is ignored.
   */
  static void clearConversation(Context ctx, String id) {
    if (id == null) return;
    pending.remove(id);
    NotificationManagerCompat.from(ctx).cancel(id.hashCode());
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    createChannels(this);
    // The 25 s ping keeps the idle socket alive and detects a dead link. A read timeout of 0
    // disables the timeout so a quiet connection is not dropped.
    client = new OkHttpClient.Builder()
      .pingInterval(25, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Foreground immediately so the system never kills us for not starting.
    PendingIntent open = PendingIntent.getActivity(this, 0,
      new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE);
    Notification n = new NotificationCompat.Builder(this, CH_CONNECTION)
      .setSmallIcon(R.drawable.ic_stat_ttc)
      .setContentTitle("DravoVik")
      .setContentText("Connected for new messages")
      .setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_MIN)
      .setContentIntent(open).build();
    // The remote-messaging service type is passed only on Android 14 and later; older versions get
    // 0.
    int fgType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
      ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0;
    ServiceCompat.startForeground(this, FG_ID, n, fgType);
    stopped = false;
    // A repeated start command reuses an open or pending connection instead of opening a second
    // one.
    if (socket == null) connect();
    // Asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    stopped = true;
    // Drops any pending reconnect and any queued notification work before the socket is closed.
    handler.removeCallbacksAndMessages(null);
    if (socket != null) socket.close(1000, "stop");
    socket = null;
    super.onDestroy();
  }

  private void connect() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String url = prefs.getString("ws_url", null);
    // Without a stored URL there is nothing to connect to, so the service ends itself.
    if (url == null) { stopSelf(); return; } // not logged in / disabled
    Request req = new Request.Builder().url(url).build();
    socket = client.newWebSocket(req, new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response r) {
        retry = 0;
      }
      @Override public void onMessage(WebSocket ws, String text) {
        handle(text);
      }
      @Override public void onClosing(WebSocket ws, int code, String reason) {
        // Answering the server's close completes the handshake, and onClosed then decides whether
        // to reconnect.
        ws.close(1000, null);
      }
      @Override public void onClosed(WebSocket ws, int code, String reason) {
        // The server's close code 4401 marks the session as unauthenticated, so the service stops
        // instead of retrying.
        reconnect(code == 4401); // unauthenticated
      }
      @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
        // A failed handshake answered with HTTP 401 stops the service; any other failure or a
        // missing response retries.
        reconnect(r != null && r.code() == 401);
      }
    });
  }

  /**
   * The shift is capped at 6, so the delays run 1 s, 2 s, 4 s … 32 s, then 64 s, which the outer
   * min cuts to 60 s for the seventh and every later try.
   */
  private void reconnect(boolean unauthorized) {
    socket = null;
    if (stopped) return;
    if (unauthorized) { stopSelf(); return; }
    // Exponential backoff capped at 60s.
    long delay = Math.min(60000, 1000L << Math.min(retry++, 6));
    // Posted on the main looper so onDestroy can cancel a pending reconnect; a start command in
    // the meantime may already have connected.
    handler.postDelayed(() -> { if (socket == null) connect(); }, delay);
  }

  /**
   * Parses one socket frame. Any exception, such as a missing required object, drops the frame.
   */
  private void handle(String text) {
    try {
      JSONObject m = new JSONObject(text);
      String type = m.optString("type");
      if ("hello".equals(type)) {
        myId = m.getJSONObject("user").optString("id");
        return;
      }
      if ("conversation.read".equals(type)) {
        // Conversation was read: retract any notifications for it.
        handler.post(() -> clearConversation(PushService.this, m.optString("conversation_id")));
        return;
      }
      if ("friend.request".equals(type)) {
        String who = m.getJSONObject("user").optString("display_name");
        // Friend requests stack under the fixed key "friends" with no conversation to open on tap.
        notify("friends", who, who + " sent you a friend request", null);
        return;
      }
      if (!"message.created".equals(type)) return;

      JSONObject msg = m.getJSONObject("message");
      JSONObject author = msg.getJSONObject("author");
      String convId = msg.optString("conversation_id");
      if (author.optString("id").equals(myId)) return;            // own message
      if ("system".equals(msg.optString("kind"))) return;         // system message
      if (appInForeground) return;                                // app is visible
      if (muted.contains(convId)) return;                         // muted
      JSONObject conv = m.optJSONObject("conversation");
      // A missing conversation object counts as a DM, so only an explicit "saved" conversation is
      // skipped.
      if ("saved".equals(conv != null ? conv.optString("type") : "dm")) return;

      String who = author.optString("display_name");
      String convType = conv != null ? conv.optString("type") : "dm";
      // DMs are titled with the author; other conversations use the conversation title and prefix
      // each line with the author, e.g. "Ana: hi".
      String title = "dm".equals(convType) ? who : (conv != null ? conv.optString("title") : who);
      String body = describe(msg);
      String line = "dm".equals(convType) ? body : (who + ": " + body);
      notify(convId, title, line, convId);
    } catch (Exception ignore) { /* ignore malformed payloads */ }
  }

  /**
   * Picks the preview text. A non-empty body wins, then a card's title, then a summary of the
   * attachments, judged by the first attachment's MIME type. Three attachments with an image first
   * give "3 photos".
   */
  private static String describe(JSONObject msg) {
    String body = msg.optString("body", "");
    JSONArray atts = msg.optJSONArray("attachments");
    if (!body.isEmpty()) return body;
    if ("card".equals(msg.optString("kind")) && msg.optJSONObject("card") != null)
      return msg.optJSONObject("card").optString("title");
    if (atts != null && atts.length() > 0) {
      JSONObject a = atts.optJSONObject(0);
      String mime = a.optString("mime");
      if (mime.startsWith("image/")) return atts.length() > 1 ? atts.length() + " photos" : "Photo";
      if (mime.startsWith("video/")) return "Video";
      return "File: " + a.optString("name");
    }
    return "New message";
  }

  private void notify(String convKey, String title, String line, String openConv) {
    handler.post(() -> {
      // Runs on the main looper, so it is ordered with clearConversation calls posted by handle.
      List<String> lines = pending.get(convKey);
      if (lines == null) { lines = new ArrayList<>(); pending.put(convKey, lines); }
      lines.add(line);
      while (lines.size() > 6) lines.remove(0); // keep only the latest lines
      Intent open = new Intent(this, MainActivity.class).setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (openConv != null) open.putExtra(EXTRA_CONV, openConv);
      // Using the key's hash as request code keeps one PendingIntent per conversation, and
      // FLAG_UPDATE_CURRENT refreshes its extras.
      PendingIntent tap = PendingIntent.getActivity(this, convKey.hashCode(), open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
      for (String l : lines) style.addLine(l);

      Notification n = new NotificationCompat.Builder(this, CH_MESSAGES)
        .setSmallIcon(R.drawable.ic_stat_ttc)
        .setColor(0xFFC96442)
        .setContentTitle(title)
        .setContentText(line)
        .setStyle(lines.size() <= 1 ? new NotificationCompat.BigTextStyle().bigText(line) : style)
        .setNumber(lines.size())
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(tap).build();
      // Same id for every event of a key, so each new line replaces the previous notification
      // rather than adding one.
      try { NotificationManagerCompat.from(this).notify(convKey.hashCode(), n); }
      catch (SecurityException ignore) { /* POST_NOTIFICATIONS not granted */ }
    });
  }
}
