// Stand-in for androidx.webkit (served by no registry here): only the members Capacitor calls.
// Capacitor calls these only for features that WebViewFeature reports as supported, which none is.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;
import java.util.Set;

public class WebViewCompat {
  public interface WebMessageListener {
    void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
        JavaScriptReplyProxy replyProxy);
  }

  public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
    // Always throws here; in androidx.webkit it throws only when the WebView lacks the feature.
    throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT");
  }

  public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
      WebMessageListener listener) {
    throw new UnsupportedOperationException("WEB_MESSAGE_LISTENER");
  }
}
