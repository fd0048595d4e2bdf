package dc.squareup.okhttp3;

import java.io.IOException;

/** Thin stand-in for the IM SDK's repackaged OkHttp: hands on to com.squareup.okhttp3 (okhttp 3.14.9). */
public interface Callback {

    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
