package bear.reader.shared.core.util;

/**
 * What the user typed into the sign-in form: user name and password.
 */
public class LoginRequest {
    public final String userName;
    public final String password;

    public LoginRequest(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
