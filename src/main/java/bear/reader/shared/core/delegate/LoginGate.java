package bear.reader.shared.core.delegate;

/**
 * Prepares the sign-in screen before its form is shown to a user who is not signed in.
 */
public interface LoginGate {
    void prepare();
}
