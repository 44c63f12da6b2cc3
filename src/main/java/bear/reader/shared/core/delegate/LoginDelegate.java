package bear.reader.shared.core.delegate;

/**
 * What the sign-in screen holds to resolve its launch and the results of the screens it starts;
 * {@link DeepLinkDelegate} is the one implementation, and also the {@link LoginGate}.
 */
public interface LoginDelegate {
}
