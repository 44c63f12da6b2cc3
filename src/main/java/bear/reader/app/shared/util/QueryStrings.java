package bear.reader.app.shared.util;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Form encoding (application/x-www-form-urlencoded) of name/value pairs.
 */
public class QueryStrings {
    /**
     * Encodes the pairs in order as UTF-8, e.g. ("a", "x y") and ("b", "&") give "a=x+y&b=%26".
     */
    public static String encode(List<Pair<String, String>> pairs) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Pair<String, String> pair : pairs) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(pair.first, "UTF-8")).append('=');
            if (pair.second != null) {
                query.append(URLEncoder.encode(pair.second, "UTF-8"));
            }
        }
        return query.toString();
    }
}
