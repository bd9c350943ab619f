package net.galmerio.www.galmerio;

/**
 * Logs in to the site. Returns the same String[15] as WidgetApiClient: the status, the four new
 * tokens and the account's figures.
 */
public class AuthClient {
    public static final String statusOk = WidgetApiClient.STATUS_OK;
    public static final String statusNetwork = "network_error";
    public static final String statusNotFound = "not_found";
    public static final String statusServer = "server_error";

    /**
     * username and password carry their UTF-8 bytes one per char (read as ISO-8859-1), so encoding
     * them as ISO-8859-1 sends the bytes of the text as typed.
     */
    public String[] authenticate(String username, String password, String captchaToken) {
        String form = "login=" + WidgetApiClient.encode(username, "ISO-8859-1")
                + "&password=" + WidgetApiClient.encode(password, "ISO-8859-1")
                + "&captcha=" + WidgetApiClient.encode(captchaToken, "UTF-8");
        return WidgetApiClient.post("api/login", form, new StringQuad(null, null, null, null));
    }
}
