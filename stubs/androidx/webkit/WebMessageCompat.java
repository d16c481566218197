// Stand-in for androidx.webkit (served by no registry here): a message posted from a web page.
package androidx.webkit;

public class WebMessageCompat {
  private final String data;

  public WebMessageCompat(String data) { this.data = data; }

  public String getData() { return data; }
}
