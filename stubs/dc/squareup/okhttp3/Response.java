package dc.squareup.okhttp3;

/** Thin stand-in for the IM SDK's repackaged OkHttp: hands on to com.squareup.okhttp3 (okhttp 3.14.9). */
public final class Response {

    private final okhttp3.Response real;

    Response(okhttp3.Response real) {
        this.real = real;
    }

    public boolean isSuccessful() {
        return real.isSuccessful();
    }

    public int code() {
        return real.code();
    }

    public String message() {
        return real.message();
    }

    public okhttp3.ResponseBody body() {
        return real.body();
    }
}
