// Stand-in for androidx.webkit (served by no registry here): the reply channel to a web page.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
  public abstract void postMessage(String message);
}
