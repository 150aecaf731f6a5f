/*
 * Signs a member in against the local Backend, puts the token into the LoginManager singleton and
 * checks what SsoAuthManager.openUrl reports and where its URL leads. call and data are the shared
 * HTTP helpers, memberLogin chains two requests through them, and open blocks on the asynchronous
 * listener by polling; LoginManager is filled in before each open.
 */
package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvonex.custservice.utils.LoginManager;
import com.galvonex.custservice.utils.SsoAuthManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.storage.CryptoHelper;

/** SsoAuthManager turns a service URL into the member's sign-on URL, which the backend stand-in redirects to the service. */
@RunWith(AppRunner.class)
public class SsoAuthTest {

    private static final String DEVICE = "a1b2c3d4e5f60718";
    private static final String SERVICE = "https://www.telco.example/home/consumer/member/order/querytype1";

    private static HttpURLConnection call(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 and its Location header can be read directly.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("identifier", DEVICE);
        if (form != null) {
            // Writing a body with doOutput set makes HttpURLConnection send a POST; without a form
            // the call stays a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static JsonObject data(HttpURLConnection c) throws Exception {
        // getInputStream throws on error statuses, so this is used only on calls expected to
        // succeed, and the body must be a JSON object with a data member.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** Signs the member in at the stand-in as the login screen does; returns the session token. */
    private static String memberLogin() throws Exception {
        JsonObject auth = data(call(Backend.url("api/CHTMember/CHTMemberAuthTokenEN"), null));
        // The first reply supplies authtoken and en; both credentials are encrypted with en and
        // the same DEVICE value sent in the identifier header, then URL-encoded for the form.
        String en = auth.get("en").getAsString();
        CryptoHelper crypto = new CryptoHelper();
        String form = "authtoken=" + auth.get("authtoken").getAsString()
                + "&uid=" + URLEncoder.encode(crypto.encrypt("galvonex01", en, DEVICE), "UTF-8")
                + "&pw=" + URLEncoder.encode(crypto.encrypt("Blue-Harbor-42", en, DEVICE), "UTF-8");
        return data(call(Backend.url("api/CHTMember/CHTMemberLoginGatewayEN"), form)).get("otpw").getAsString();
    }

    private static String[] open(String url) throws Exception {
        // A lambda cannot assign locals, so the listener writes here: [0] holds ok as "true" or
        // "false", [1] the final URL.
        String[] answer = new String[2];
        SsoAuthManager sso = new SsoAuthManager(RuntimeEnvironment.getApplication());
        sso.setListener((ok, msg, finalUrl) -> {
            answer[0] = String.valueOf(ok);
            answer[1] = finalUrl;
        });
        sso.openUrl(url);
        // Polls up to 50 times, 50 ms plus a main-looper idle each, until a final URL arrives; on
        // timeout both slots stay null.
        for (int i = 0; i < 50 && answer[1] == null; i++) {
            Thread.sleep(50);
            WebScreens.idle();
        }
        return answer;
    }

    @Test
    public void serviceUrlBecomesTheMembersSignOnUrl() throws Exception {
        Backend.ensureStarted();
        LoginManager login = LoginManager.getInstance();
        login.smsLogin = false;
        login.loginId = "galvonex01";
        login.memberCustId = "";
        login.otpwToken = memberLogin();

        String[] answer = open(SERVICE);
        assertEquals("true", answer[0]);
        // The URL must go through the host-request endpoint, and following it once must redirect
        // straight back to the service page.
        assertTrue(answer[1], answer[1].startsWith(Backend.url("api/CHTMember/appssohostrequest?intention=")));
        HttpURLConnection hop = call(answer[1], null);
        assertEquals(302, hop.getResponseCode());
        assertEquals(SERVICE, hop.getHeaderField("Location"));

        // A token the backend rejects still yields a URL, but following it gets 403.
        login.otpwToken = "expired";
        assertEquals(403, call(open(SERVICE)[1], null).getResponseCode());
        // A host outside the allowed set reports false and gets its URL back unchanged; an empty
        // token also reports false.
        String[] untrusted = open("https://elsewhere.example/page");
        assertEquals("false", untrusted[0]);
        assertEquals("https://elsewhere.example/page", untrusted[1]);
        login.otpwToken = "";
        assertFalse(Boolean.parseBoolean(open(SERVICE)[0]));
    }
}
