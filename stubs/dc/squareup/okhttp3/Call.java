package dc.squareup.okhttp3;

/** Thin stand-in for the IM SDK's repackaged OkHttp: hands on to com.squareup.okhttp3 (okhttp 3.14.9). */
public interface Call {

    void enqueue(Callback responseCallback);
}
