package dc.squareup.okhttp3;

/** Thin stand-in for the IM SDK's repackaged OkHttp: hands on to com.squareup.okhttp3 (okhttp 3.14.9). */
public final class Request {

    final okhttp3.Request real;

    private Request(okhttp3.Request real) {
        this.real = real;
    }

    public static class Builder {

        private final okhttp3.Request.Builder real = new okhttp3.Request.Builder();

        public Builder url(String url) {
            real.url(url);
            return this;
        }

        public Builder post(RequestBody body) {
            real.post(body.real);
            return this;
        }

        public Request build() {
            return new Request(real.build());
        }
    }
}
