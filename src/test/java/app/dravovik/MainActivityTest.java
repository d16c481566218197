/*
 * Checks that launching MainActivity registers the TtcPush plugin and creates the messages and
 * connection channels, and that PushService.appInForeground is true while resumed and false after
 * pause.
 */
package app.dravovik;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Intent;
import org.junit.Test;

public class MainActivityTest extends AppTest {
  @Test public void launchBuildsBridgeWithTtcPushAndChannels() {
    MainActivity a = launch(new Intent());
    assertNotNull(a.getBridge().getPlugin("TtcPush"));
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel("messages"));
    assertNotNull(nm.getNotificationChannel("connection"));
    assertTrue(PushService.appInForeground);
    activity.pause();
    assertFalse(PushService.appInForeground);
  }
}
