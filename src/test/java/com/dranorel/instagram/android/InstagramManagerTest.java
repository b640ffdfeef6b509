/*
 * Checks InstagramManager's session: how it saves its token, how the web-view login exchanges the
 * redirect's code, and how adapters read lists and error bodies, all without reaching the live
 * service. withInstagram routes the API host through a loopback proxy that turns each CONNECT into
 * a TLS server presenting a freshly generated certificate for that host. It also installs a
 * security provider for the duration, so new TLS clients trust exactly that certificate.
 * loopbackTrust must run before serve, since it creates the key store file in serverKeys that both
 * the trust side and the server's key side load. The proxy selector and provider are JVM-wide
 * state, so a finally block restores them once the calls have finished.
 */
package com.dranorel.instagram.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import com.dranorel.instagram.android.callback.InstagramCallback;
import com.dranorel.instagram.android.endpoints.adapter.BaseAdapter;
import com.dranorel.instagram.android.endpoints.adapter.LikesAdapter;
import com.dranorel.instagram.android.endpoints.adapter.TagsAdapter;
import com.dranorel.instagram.android.endpoints.responses.AuthResponse;
import com.dranorel.instagram.android.endpoints.responses.BaseResponse;
import com.dranorel.instagram.android.endpoints.responses.MediaResponseList;
import com.dranorel.instagram.android.endpoints.service.MediaService;
import com.dranorel.instagram.android.instagram_android_sdk.R;
import com.google.gson.Gson;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class InstagramManagerTest extends AppTest {

    @Test
    public void initRestoresTheSavedTokenAndLogoutClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("INSTAGRAM_PREFERENCES", Context.MODE_PRIVATE);
        // commit writes synchronously, so the token is stored before init reads the preferences.
        preferences.edit().putString("TOKEN_KEY", "saved-token").commit();
        InstagramManager.init(context);
        assertTrue(InstagramManager.getSession().isActive());
        assertEquals("saved-token", InstagramManager.getSession().getAccessToken());

        // logout both deactivates the session and removes TOKEN_KEY, so a later init finds nothing
        // to restore.
        InstagramManager.getSession().logout();
        assertFalse(InstagramManager.getSession().isActive());
        assertFalse(preferences.contains("TOKEN_KEY"));
        InstagramManager.init(context);
        assertFalse(InstagramManager.getSession().isActive());
    }

    @Test
    public void loginShowsTheAuthorizePageAndExchangesTheRedirectsCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object> result = new AtomicReference<>();
        InstagramCallback callback = new InstagramCallback() {
            @Override public void onSuccess(AuthResponse response) { result.set(response); }
            @Override public void onFailure(Throwable error) { result.set(error); }
        };
        List<String> requests = new CopyOnWriteArrayList<>();
        // One answer is queued because the code exchange is the only request that reaches the API
        // host; the shadow web view records the authorize URL without fetching it.
        withInstagram(requests, new String[] {"200 {\"access_token\":\"new-token\",\"user\":{\"id\":\"42\",\"username\":\"ada\"}}"}, () -> {
            InstagramManager.getSession().login(activity, new String[] {"basic", "public_content"}, callback);

            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView webView = dialog.findViewById(R.id.webview_instagram);
            // The scopes are joined with '+' and the redirect URI appears unencoded in this URL,
            // unlike in the form body checked below.
            assertEquals("https://api.instagram.com/oauth/authorize/?client_id=tapp-instagram-client"
                    + "&redirect_uri=http://localhost/instagram-redirect&response_type=code&scope=basic+public_content",
                    shadowOf(webView).getLastLoadedUrl());
            // Returning true means the client consumes the redirect itself: it takes the code from
            // the query, closes the dialog and starts the exchange.
            assertTrue(shadowOf(webView).getWebViewClient()
                    .shouldOverrideUrlLoading(webView, "http://localhost/instagram-redirect?code=the-code"));
            assertFalse(dialog.isShowing());
            // The exchange completes on another thread, so the test waits for the callback inside
            // withInstagram; leaving earlier would let the finally block remove the proxy and
            // trust while the request is still in flight.
            Backend.waitFor(() -> result.get() != null);
        });
        // Each recorded entry is the request line up to " HTTP/", then a space and the body, so
        // the form-encoded POST body follows the path here.
        assertEquals("POST /oauth/access_token client_id=tapp-instagram-client&client_secret=tapp-instagram-secret"
                + "&redirect_uri=http%3A%2F%2Flocalhost%2Finstagram-redirect&grant_type=authorization_code&code=the-code",
                requests.get(0));
        AuthResponse response = (AuthResponse) result.get();
        assertEquals("ada", response.getUser().username);
        // A successful exchange also stores the new token in the session.
        assertEquals("new-token", InstagramManager.getSession().getAccessToken());
    }

    @Test
    public void mediaListsAndTextualErrorsAreRead() throws Exception {
        // An anonymous BaseAdapter subclass reaches createService directly, checking the media
        // search path without sending anything.
        assertEquals("/v1/media/search", new BaseAdapter() {
            MediaService media = createService(MediaService.class);
        }.media.getMediaSearch(51.5, -0.1).request().url().encodedPath());

        List<String> requests = new CopyOnWriteArrayList<>();
        // Answers are used in connection order: the first goes to the tagged-media GET, and the
        // second, a 400 with an error meta, goes to the like POST.
        withInstagram(requests, new String[] {
                "200 {\"meta\":{\"code\":200},\"data\":[{\"id\":\"m1\"},{\"id\":\"m2\"}]}",
                "400 {\"meta\":{\"code\":400,\"error_type\":\"APINotFoundError\",\"error_message\":\"invalid media id\"}}"}, () -> {
            Response<MediaResponseList> tagged = new TagsAdapter().getTaggedMediaList("sunset").execute();
            assertEquals(2, tagged.body().getData().size());
            Response<BaseResponse> like = new LikesAdapter().postLike("123_456").execute();
            // A non-2xx response leaves body() null, so the error JSON is read from errorBody and
            // parsed into the same BaseResponse type.
            BaseResponse error = new Gson().fromJson(like.errorBody().string(), BaseResponse.class);
            assertEquals("invalid media id", error.getMeta().getErrorMessage());
        });
        // A GET sends no Content-Length, so the recorded body is empty and the entry ends with the
        // joining space.
        assertEquals("GET /v1/tags/sunset/media/recent ", requests.get(0));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the network calls in the lambdas
     * need no wrapping.
     */
    private interface Calls { void run() throws Exception; }

    /**
     * Runs calls with api.instagram.com answered by a loopback server: the n-th connection gets the
     * n-th answer ("status body") and its request line and body are added to requests.
     */
    private static void withInstagram(List<String> requests, String[] answers, Calls calls) throws Exception {
        // Saved so the finally block can put the JVM-wide default back.
        ProxySelector system = ProxySelector.getDefault();
        Provider trust = loopbackTrust();
        // Port 0 picks any free port, and a backlog of 1 suits a server that accepts one
        // connection at a time; binding to loopback keeps it off outside interfaces.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serve(proxy, requests, answers);
            // Instagram's host is sent to the loopback server; nothing leaves this machine.
            ProxySelector.setDefault(new ProxySelector() {
                // Only the API host goes through the loopback server as an HTTP proxy, which makes
                // HTTPS clients open a CONNECT tunnel; every other host connects directly.
                @Override public List<Proxy> select(URI uri) {
                    return Collections.singletonList(uri.getHost().equals("api.instagram.com")
                            ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
                }
                @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
            });
            // If fewer connections are made than there are answers, closing the server socket
            // afterwards makes each remaining accept fail, and the serving thread prints that
            // failure.
            calls.run();
        } finally {
            ProxySelector.setDefault(system);
            // Removing by name undoes insertProviderAt, so later TLS clients go back to the
            // platform's trust.
            Security.removeProvider(trust.getName());
        }
    }

    // A throw-away key pair for api.instagram.com, made with the JDK's keytool.
    private static File keyStore() throws Exception {
        // deleteOnExit runs in reverse order of registration, so the file registered after the
        // directory is deleted first and the emptied directory can then be removed.
        File dir = Files.createTempDirectory("instagram-test").toFile();
        dir.deleteOnExit();
        File file = new File(dir, "server.p12");
        file.deleteOnExit();
        // The certificate's common name and DNS subject alternative name both match the API host,
        // so hostname verification passes; the store is PKCS12 with the password that load and
        // serve use.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=api.instagram.com", "-ext", "san=dns:api.instagram.com",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret")
                .redirectErrorStream(true).start();
        // Reading all of keytool's merged output keeps it from blocking on a full pipe before
        // waitFor; any exit code other than 0 fails the test.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    private static KeyStore load(File file) throws Exception {
        // Opened with the same password keytool was given.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "secret".toCharArray());
        }
        return store;
    }

    /**
     * Written by loopbackTrust and read by serve, so it holds the key store of whichever
     * withInstagram call ran last.
     */
    private static File serverKeys;

    /** Makes the platform trust (for the clients made while it is installed) only the test server's key. */
    private static Provider loopbackTrust() throws Exception {
        serverKeys = keyStore();
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        // A PKIX factory initialised with this store trusts only the one self-signed certificate
        // in it.
        factory.init(load(serverKeys));
        TrustManager[] managers = factory.getTrustManagers();
        // The provider's PKIX TrustManagerFactory service returns an SPI that ignores whatever key
        // store or parameters the caller initialises it with and always hands out the managers
        // built above.
        Provider provider = new Provider("LoopbackTrust", "1", "trusts the test's loopback server") {{
            putService(new Service(this, "TrustManagerFactory", "PKIX", TrustManagerFactorySpi.class.getName(), null, null) {
                @Override public Object newInstance(Object parameter) {
                    return new TrustManagerFactorySpi() {
                        @Override protected void engineInit(KeyStore keyStore) {}
                        @Override protected void engineInit(ManagerFactoryParameters parameters) {}
                        @Override protected TrustManager[] engineGetTrustManagers() { return managers; }
                    };
                }
            });
        }};
        // Position 1 puts it ahead of every installed provider, so getInstance("PKIX") calls made
        // while it is installed pick it.
        Security.insertProviderAt(provider, 1);
        return provider;
    }

    /** Answers one CONNECT tunnel as api.instagram.com per answer, recording each request. */
    private static void serve(ServerSocket proxy, List<String> requests, String[] answers) throws Exception {
        // The server loads the same store as its key material, so the certificate it presents is
        // the one the installed trust accepts; the trust argument stays null because the server
        // side only presents its own key.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(serverKeys), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        Thread thread = new Thread(() -> {
            for (String answer : answers) {
                // Each answer serves exactly one connection, closed by try-with-resources,
                // matching the Connection: close header sent back.
                try (Socket plain = proxy.accept()) {
                    // The first head is the CONNECT request; it is read and ignored, and the
                    // tunnel is acknowledged in plain text before TLS begins.
                    readHead(plain.getInputStream());
                    plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // The TLS socket is layered over the accepted one with autoClose true, and
                    // switched to server mode before any read starts the handshake, since layered
                    // sockets start in client mode.
                    SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, "api.instagram.com", 443, true);
                    socket.setUseClientMode(false);
                    String head = readHead(socket.getInputStream());
                    // The (?is) flags make the match case-insensitive and let .* cross header
                    // lines; for a head containing "Content-Length: 12" the length is 12, and
                    // without that header it is 0.
                    int length = head.matches("(?is).*content-length: *\\d+.*")
                            ? Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1")) : 0;
                    // readNBytes reads exactly that many body bytes, so nothing beyond the request
                    // is taken.
                    String body = new String(socket.getInputStream().readNBytes(length), StandardCharsets.UTF_8);
                    requests.add(head.substring(0, head.indexOf(" HTTP/")) + " " + body);
                    // An answer such as "400 {...}" splits into its three-digit status at
                    // positions 0 to 2 and its body after the space at position 3.
                    byte[] bytes = answer.substring(4).getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // Connection: close with an exact Content-Length lets the client read the
                    // whole body and then open a new connection for its next request, which
                    // receives the next answer.
                    out.write(("HTTP/1.1 " + answer.substring(0, 3) + " Answer\r\nContent-Type: application/json\r\nConnection: close\r\nContent-Length: "
                            + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(bytes);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the blank line is used up: after a CONNECT
        // those bytes are the TLS handshake, and after a request they are its body.
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            // A stream that ends before the blank line is an error rather than a partial head.
            if (b < 0) throw new IOException("closed");
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
