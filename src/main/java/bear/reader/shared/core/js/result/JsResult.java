package bear.reader.shared.core.js.result;

import bear.reader.shared.core.js.JsTypes;

/**
 * The answer to a page script's lookup of a named value: the value, its state ("invalid" when
 * none is kept) and its score.
 */
public class JsResult {
    public final JsTypes.Value value;
    public final String state;
    public final double score;

    public JsResult(JsTypes.Value value, String state, double score) {
        this.value = value;
        this.state = state;
        this.score = score;
    }
}
