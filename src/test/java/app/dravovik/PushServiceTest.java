/*
 * Tests PushService end to end against the server socket returned by startService. It covers the
 * ongoing foreground notification, per-conversation message notifications found by key through
 * notification(), which events are skipped, how message content becomes text, line stacking,
 * friend requests, close handling with reconnect backoff and restart on boot. Events sent on one
 * socket are handled in order, so awaiting a later notification shows the earlier events were
 * processed. Reconnect timing is checked by advancing the main looper's clock.
 */
package app.dravovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushServiceTest extends AppTest {
  /**
   * Throws NullPointerException if the notification has no EXTRA_TEXT.
   */
  static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

  @Test public void connectsAndNotifiesMessages() throws Exception {
    WebSocket peer = startService(upgrade());
    // The ongoing notification uses id 1 on the connection channel, separate from the per-key ids
    // of message notifications.
    Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals("connection", ongoing.getChannelId());
    assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    peer.send(message("c1", "dm", "u2", "'body':'hi'"));
    await(() -> notification("c1") != null);
    Notification n = notification("c1");
    assertEquals("messages", n.getChannelId());
    assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("hi", text(n));
    // Tapping opens MainActivity with the conversation id in EXTRA_CONV, which TtcPush later hands
    // to the web side.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("c1", tap.getStringExtra(PushService.EXTRA_CONV));
  }

  @Test public void stopsItselfWithoutUrl() {
    // No ws_url was stored in this test, so the service stops itself right after its start
    // command.
    service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void skipsOwnSystemMutedSavedAndInFront() throws Exception {
    WebSocket peer = startService(upgrade());
    PushService.muted.add("muted");
    // The hello event records "me" as the own user, so the next message by "me" posts nothing.
    peer.send("{'type':'hello','user':{'id':'me'}}");
    peer.send(message("own", "dm", "me", "'body':'x'"));
    peer.send(message("system", "dm", "u2", "'body':'x','kind':'system'"));
    peer.send(message("muted", "dm", "u2", "'body':'x'"));
    peer.send(message("saved", "saved", "u2", "'body':'x'"));
    peer.send(message("ok", "dm", "u2", "'body':'x'"));
    // Once "ok" shows, the five earlier events have been handled, and only "ok" produced a
    // notification.
    await(() -> notification("ok") != null);
    PushService.appInForeground = true;
    peer.send(message("front", "dm", "u2", "'body':'x'"));
    peer.send("{'type':'conversation.read','conversation_id':'ok'}");
    // The read event is sent after "front", so once "ok" is gone "front" was also handled while in
    // the foreground.
    await(() -> notification("ok") == null);
    for (String key : new String[] {"own", "system", "muted", "saved", "front"}) assertNull(key, notification(key));
  }

  @Test public void describesMessagesAndStacksSixLines() throws Exception {
    WebSocket peer = startService(upgrade());
    // Text is chosen by content: the card title, "Photo" for one image, "2 photos" for two media
    // attachments even when one is a video, "Video", "File: " plus name, and "New message" for an
    // empty body.
    peer.send(message("card", "dm", "u2", "'kind':'card','card':{'title':'Invoice'}"));
    peer.send(message("photo", "dm", "u2", "'attachments':[{'mime':'image/png'}]"));
    peer.send(message("photos", "dm", "u2", "'attachments':[{'mime':'image/png'},{'mime':'video/mp4'}]"));
    peer.send(message("video", "dm", "u2", "'attachments':[{'mime':'video/mp4'}]"));
    peer.send(message("file", "dm", "u2", "'attachments':[{'mime':'application/pdf','name':'a.pdf'}]"));
    peer.send(message("empty", "dm", "u2", "'body':''"));
    for (int i = 1; i <= 7; i++) peer.send(message("group", "group", "u2", "'body':'m" + i + "'"));
    // Seven messages to one key keep only the last six lines. m1 drops out, leaving m2..m7 with
    // number 6, and the title is the conversation's, not the author's.
    await(() -> notification("group") != null && notification("group").number == 6);
    assertEquals("Invoice", text(notification("card")));
    assertEquals("Photo", text(notification("photo")));
    assertEquals("2 photos", text(notification("photos")));
    assertEquals("Video", text(notification("video")));
    assertEquals("File: a.pdf", text(notification("file")));
    assertEquals("New message", text(notification("empty")));
    Notification group = notification("group");
    assertEquals("Team", group.extras.getString(Notification.EXTRA_TITLE));
    CharSequence[] lines = group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    assertEquals(6, lines.length);
    assertEquals("Ann: m2", lines[0].toString());
    assertEquals("Ann: m7", lines[5].toString());
  }

  @Test public void friendRequestsStackUnderFriends() throws Exception {
    WebSocket peer = startService(upgrade());
    peer.send("{'type':'friend.request','user':{'display_name':'Bo'}}");
    peer.send("{'type':'friend.request','user':{'display_name':'Cy'}}");
    // All friend requests share the key "friends". Title and text follow the latest sender, number
    // counts the requests, and the tap carries no conversation.
    await(() -> notification("friends") != null && notification("friends").number == 2);
    Notification n = notification("friends");
    assertEquals("Cy", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Cy sent you a friend request", text(n));
    assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(PushService.EXTRA_CONV));
  }

  @Test public void unauthorizedStops() throws Exception {
    // Close code 4401 sent from the server and an HTTP 401 on the upgrade both make the service
    // stop instead of reconnecting. destroy() between them lets startService build a fresh
    // service.
    startService(upgrade()).close(4401, "unauthenticated");
    await(() -> shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    startService(new MockResponse().setResponseCode(401));
    await(() -> shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void otherClosesReconnectWithBackoff() throws Exception {
    // After a normal close the first retry comes at 1 s and gets 500, the next comes at 2 s and
    // gets the upgrade, so the delay doubles between failed attempts.
    startService(upgrade()).close(1000, "bye");
    server.enqueue(new MockResponse().setResponseCode(500));
    server.enqueue(upgrade());
    waitForRetry(Duration.ofSeconds(1));
    waitForRetry(Duration.ofSeconds(2));
    assertNotNull(peers.poll(5, TimeUnit.SECONDS));
  }

  @Test public void startDuringBackoffOpensOneSocket() throws Exception {
    startService(upgrade()).close(1000, "bye");
    await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    server.enqueue(upgrade());
    server.enqueue(upgrade());
    // A start command while a retry is pending connects at once. Two upgrades are queued, so if
    // the pending retry also fired, a second socket would show up in peers after the 1 s advance.
    service.startCommand(0, 2);
    assertNotNull(peers.poll(5, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(peers.poll(1, TimeUnit.SECONDS));
  }

  /** Waits until a reconnect is scheduled, then checks that it is not due before the given delay. */
  void waitForRetry(Duration delay) throws Exception {
    int requests = server.getRequestCount();
    await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    shadowOf(Looper.getMainLooper()).idleFor(delay.minusMillis(1));
    assertEquals(requests, server.getRequestCount());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    await(() -> server.getRequestCount() > requests);
  }

  @Test public void bootRestartsOnlyWhenEnabledWithUrl() {
    // The boot broadcast starts nothing while enabled is false, even with a URL stored. Once
    // enabled is true the service is started, and the shadow only records that start, so the URL
    // is never dialled.
    prefs().edit().putString("ws_url", "ws://127.0.0.1:1/ws").putBoolean("enabled", false).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
    prefs().edit().putBoolean("enabled", true).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
