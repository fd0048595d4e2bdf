/*
 * Wraps com.squareup OkHttp, forwarding timeouts and asynchronous calls to wrapped callbacks.
 */
package dc.squareup.okhttp3;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Thin stand-in for the IM SDK's repackaged OkHttp: hands on to com.squareup.okhttp3 (okhttp 3.14.9). */
public class OkHttpClient {

    private final okhttp3.OkHttpClient real;

    private OkHttpClient(okhttp3.OkHttpClient real) {
        this.real = real;
    }

    public Call newCall(Request request) {
        final okhttp3.Call call = real.newCall(request.real);
        return new Call() {
            @Override
            public void enqueue(final Callback callback) {
                final Call self = this;
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call c, IOException e) {
                        callback.onFailure(self, e);
                    }

                    @Override
                    public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                        // Closes the response once onResponse returns, unlike OkHttp, where the
                        // callback itself must close it.
                        try (okhttp3.Response r = response) {
                            callback.onResponse(self, new Response(r));
                        }
                    }
                });
            }
        };
    }

    public static class Builder {

        private final okhttp3.OkHttpClient.Builder real = new okhttp3.OkHttpClient.Builder();

        public Builder readTimeout(long timeout, TimeUnit unit) {
            real.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            real.writeTimeout(timeout, unit);
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            real.connectTimeout(timeout, unit);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(real.build());
        }
    }
}
