package dc.squareup.okhttp3;

/** Thin stand-in for the IM SDK's repackaged OkHttp: hands on to com.squareup.okhttp3 (okhttp 3.14.9). */
public final class MediaType {

    final okhttp3.MediaType real;

    private MediaType(okhttp3.MediaType real) {
        this.real = real;
    }

    public static MediaType parse(String string) {
        return new MediaType(okhttp3.MediaType.parse(string));
    }
}
