package bear.reader.shared.core.js;

/**
 * The types of values that a page script hands to the app.
 */
public class JsTypes {

    /** A named value of a page script. */
    public static class Value {
    }
}
