package app.reader.util;

import android.util.Pair;

import bear.reader.app.shared.util.QueryStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.educatorsolutions.R;

/**
 * Client of the "mobapi" server: posts form-encoded name/value pairs to one of its endpoints
 * under {@link ReaderUtils#getMobapiEndpoint} and hands back the answer.
 */
public class MobapiClient {

    /**
     * One answer of the server: status is "OK" for a 2xx answer, else "ERROR" with the HTTP code
     * and message; contentType is the media type without parameters; body is the text received.
     */
    public static class MobapiResponse {
        public final String status;
        public final String contentType;
        public final String body;

        public MobapiResponse(String status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * Posts the pairs to the endpoint, e.g. "submit-tracking-data-2" at
     * "https://host/mobapi/submit-tracking-data-2/".
     *
     * @throws IOException when the server cannot be reached
     */
    public static MobapiResponse post(String endpoint, List<Pair<String, String>> items) throws IOException {
        BearApplication app = BearApplication.instance;
        String base = ReaderUtils.getMobapiEndpoint(app);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        byte[] body = QueryStrings.encode(items).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + endpoint + "/").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("X-Bear-Interface-Language", app.getString(R.string.interface_language_code));
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : ReaderUtils.readStream(in);
            String contentType = connection.getContentType();
            if (contentType != null && contentType.indexOf(';') >= 0) {
                contentType = contentType.substring(0, contentType.indexOf(';')).trim();
            }
            String status = ok ? "OK" : "ERROR " + code + " " + connection.getResponseMessage();
            return new MobapiResponse(status, contentType, text);
        } finally {
            connection.disconnect();
        }
    }
}
