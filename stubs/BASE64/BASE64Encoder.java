package BASE64;

import java.util.Base64;

/** Stand-in for the Base64 encoder library the face screens call: hands on to java.util.Base64. */
public class BASE64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
