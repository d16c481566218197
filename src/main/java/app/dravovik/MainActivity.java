package app.dravovik;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the Capacitor bridge, or TtcPush is
    // unavailable to JS.
    registerPlugin(TtcPushPlugin.class);
    super.onCreate(savedInstanceState);
    // Channels must exist before any notification can be posted.
    PushService.createChannels(this);
    // A cold start from a notification tap carries the conversation id in the launch intent.
    TtcPushPlugin.deliverTap(getIntent().getStringExtra(PushService.EXTRA_CONV));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Taps while the activity exists arrive here because of SINGLE_TOP.
    TtcPushPlugin.deliverTap(intent.getStringExtra(PushService.EXTRA_CONV));
  }

  @Override
  public void onResume() {
    super.onResume();
    // While visible, the service does not post message notifications.
    PushService.appInForeground = true;
  }

  @Override
  public void onPause() {
    PushService.appInForeground = false;
    super.onPause();
  }
}
