// Stand-in for androidx.webkit (served by no registry here): only the members Capacitor calls.
// No WebView feature is reported as supported, so Capacitor takes its addJavascriptInterface path.
package androidx.webkit;

public class WebViewFeature {
  public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

  /**
   * Fixed false here, while androidx.webkit asks the installed WebView.
   */
  public static boolean isFeatureSupported(String feature) { return false; }
}
