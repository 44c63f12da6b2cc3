package bear.reader.shared.core.js;

/**
 * The types of values that a page script hands to the app.
 */
public class JsTypes {

    /** A named value of a page script, as text. */
    public static class Value {
        public final String text;

        public Value(String text) {
            this.text = text;
        }
    }
}
