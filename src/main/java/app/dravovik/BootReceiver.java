package app.dravovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// Restart the push connection when this receiver fires so messages keep
// flowing in the background even before the web app is opened again.
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = context.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE);
    // Both prefs are written by TtcPushPlugin.start and cleared by stop, so a stopped service
    // stays stopped across restarts.
    if (!prefs.getBoolean("enabled", false)) return;
    if (prefs.getString("ws_url", null) == null) return;
    try {
      PushService.start(context);
    } catch (Exception e) {
      // Starting the service may be refused; it is fine to simply not start.
    }
  }
}
