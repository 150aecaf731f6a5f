package com.galvonex.custservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvonex.backend.BackendServer;
import com.galvonex.custservice.DataModels.modelTabinfoList;
import com.galvonex.custservice.DataModels.modelTabinfoListList;
import com.galvonex.custservice.DataModels.modelVerifyOTP;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The stand-in backend answered as the app reads it: body taken as ISO-8859-1, re-decoded as UTF-8, parsed by Gson. */
public class BackendTest {

    private BackendServer server;
    private String contentType;

    @Before
    public void start() throws IOException {
        server = new BackendServer();
        server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void tabBarParsesIntoTheAppsModel() throws IOException {
        modelTabinfoList tabs = new Gson().fromJson(call("GET", "api/tabinfo/NavBar?zone=AppTabOL", null, null),
                modelTabinfoList.class);
        assertEquals("application/json", contentType);
        assertTrue(tabs.isSuccess());
        assertEquals(7, tabs.getList().size());
        modelTabinfoListList main = tabs.getList().get(0);
        assertEquals("Main", main.getContent());
        assertEquals("首頁", main.getTitle());
        call("GET", main.getIconFocus().replaceFirst("http://[^/]+/", ""), null, null);
        assertEquals("image/png", contentType);
        assertFalse(new Gson().fromJson(call("GET", "api/tabinfo/NavBar?zone=Nowhere", null, null),
                modelTabinfoList.class).isSuccess());
    }

    @Test
    public void smsLoginIssuesAndChecksTheCode() throws IOException {
        String id = "identifier=a1b2c3d4e5f60718";
        assertTrue(call("POST", "api/SMSAuth/GetOTP", "pid=A123456789&mobileno=0912345678&" + id, null).contains("\"1\""));
        modelVerifyOTP wrong = new Gson().fromJson(call("POST", "api/SMSAuth/VerifyOTP",
                "mobileno=0912345678&smsotp=x&" + id, null), modelVerifyOTP.class);
        assertFalse(wrong.isSuccess());
        modelVerifyOTP ok = new Gson().fromJson(call("POST", "api/SMSAuth/VerifyOTP",
                "mobileno=0912345678&smsotp=" + server.lastSmsCode("0912345678") + "&" + id, null), modelVerifyOTP.class);
        assertTrue(ok.isSuccess());
        assertNotNull(ok.getClienttoken());
        String usage = call("GET", "api/Bill/BillQuotaForWidget", null,
                new String[]{"otpw", ok.getClienttoken(), "deviceno", "0912345678"});
        assertTrue(usage.contains("\"result\":\"1\"") && usage.contains("數據用量"));
        assertTrue(call("GET", "api/Bill/BillQuotaForWidget", null,
                new String[]{"otpw", "expired", "deviceno", "0912345678"}).contains("認證失敗"));
    }

    private String call(String method, String path, String form, String[] headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; headers != null && i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        contentType = c.getContentType();
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            return new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
    }
}
