package app.dravovik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launchBuildsBridgeWithTtcPushAndChannels() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    assertNotNull(a.getBridge().getPlugin("TtcPush"));
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel("messages"));
    assertNotNull(nm.getNotificationChannel("connection"));
    assertTrue(PushService.appInForeground);
    c.pause();
    assertFalse(PushService.appInForeground);
  }
}
