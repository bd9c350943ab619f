package net.galmerio.www.galmerio;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fetches a widget's figures from the site with its four tokens. Every request is signed with the
 * secret over the token id, the token and a fresh nonce.
 *
 * The returned array: [0] status, [1] token, [2] token id, [3] refresh token, [4] secret, [5] name,
 * [6] rating, [7] advertising balance, [8] balance, [9] new completions, [10] messages,
 * [11] not read, [12] icon, [13] daily bonus, [14] referrals.
 */
public class WidgetApiClient {
    static final String SITE = "http://www.taskboard.example/";
    /** Figures in [5..14]. */
    public static final String STATUS_OK = "ok";
    /** The token had expired: new tokens in [1..4], to be used for a repeated call. */
    public static final String STATUS_REFRESH = "refresh";
    /** Signature rejected: these tokens were already replaced by new ones. */
    public static final String STATUS_NO_SAVE = "no_save";
    static final String[] figureKeys = {"name", "rating", "balr", "balance", "completions", "messages", "notread", "icon", "bonus", "referrals"};

    public String[] fetchWidgetData(String token, String tokenId, String refresh, String secret) {
        StringQuad tokens = new StringQuad(token, tokenId, refresh, secret);
        String nonce = RandomHexUtil.randomHexString(16, 32);
        String form = "token_id=" + encode(tokenId, "UTF-8") + "&token=" + encode(token, "UTF-8")
                + "&refresh=" + encode(refresh, "UTF-8") + "&nonce=" + nonce
                + "&sign=" + sign(secret, tokenId + token + nonce);
        return post("api/user", form, tokens);
    }

    static String encode(String value, String charset) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of the message under the secret, in hex. */
    static String sign(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts the form to the site and reads its answer. [1..4] keep the given tokens unless the site
     * hands out new ones; a site that can't be reached gives AuthClient.statusNetwork, an error
     * answer AuthClient.statusServer.
     */
    static String[] post(String path, String form, StringQuad tokens) {
        String[] values = new String[15];
        values[1] = tokens.first;
        values[2] = tokens.second;
        values[3] = tokens.third;
        values[4] = tokens.fourth;
        values[0] = AuthClient.statusServer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SITE + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("US-ASCII"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return values;
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            if (answer.has("token")) {
                values[1] = answer.getString("token");
                values[2] = answer.getString("token_id");
                values[3] = answer.getString("refresh");
                values[4] = answer.getString("secret");
            }
            JSONObject user = answer.optJSONObject("user");
            for (int i = 0; user != null && i < figureKeys.length; i++) {
                values[5 + i] = user.getString(figureKeys[i]);
            }
            values[0] = answer.getString("status");
        } catch (IOException e) {
            values[0] = AuthClient.statusNetwork;
        } catch (JSONException e) {
            values[0] = AuthClient.statusServer;
        }
        return values;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
