/*
 * Runs H5GameActivity under Robolectric with game files added to the app's assets during the test.
 * It checks which compat class each set of files selects and which requests each game serves from
 * its assets. startGame builds the activity with those assets, waits for the WebView to be added
 * and keeps its platform view. request then feeds a URL to that view's client, where a null answer
 * means the request goes to the network. jzxjz's remote JSON comes from an HTTPS server on
 * loopback.
 */
package com.evdelix.h5microdalanshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.evdelix.h5microdalanshell.gamedif.GameDifCreator;
import com.evdelix.h5microdalanshell.gamedif.imp.DefaultGame;
import com.evdelix.h5microdalanshell.gamedif.imp.HlxxzGame;
import com.evdelix.h5microdalanshell.gamedif.imp.JmxyGame;
import com.evdelix.h5microdalanshell.gamedif.imp.JzxjzGame;
import com.evdelix.h5microdalanshell.gamedif.imp.QgshjGame;
import com.evdelix.h5microdalanshell.gamedif.imp.TxdGame;
import com.evdelix.h5microdalanshell.utils.X5Util;
import com.evdelix.h5microdalanshell.webview.impl.GameWebViewClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * X5 reports ready once in a process, so the test of that, aGameShowsItsEntryUrlOnceX5IsReady,
 * runs first; later games find X5 ready.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {

    /**
     * The entry URL that the default configuration loads, as aGameShowsItsEntryUrlOnceX5IsReady
     * checks.
     */
    private static final String ENTRY = "https://h5.example/game/index.html";

    /**
     * Actions of the page-finish broadcasts received by the receivers that shown registers.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The platform WebView inside the shown X5 WebView; request and the page-finish test call its
     * client.
     */
    private android.webkit.WebView platformView;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** An activity not yet created, whose assets hold the given game files (path, text, ...). */
    private static ActivityController<H5GameActivity> withAssets(String... files) throws Exception {
        // get gives the activity object without running onCreate, so assets added now are present
        // when onCreate picks the compat class.
        ActivityController<H5GameActivity> controller = Robolectric.buildActivity(H5GameActivity.class);
        addAssets(controller.get(), files);
        return controller;
    }

    /** Adds the files to the app's assets, which all its activities share during a test. */
    private static void addAssets(Context context, String... files) throws Exception {
        if (files.length == 0) {
            return;
        }
        File zip = File.createTempFile("game", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Files come as path and text pairs, so an odd count fails on files[i + 1].
            for (int i = 0; i < files.length; i += 2) {
                // Entries go under assets/ in the zip, so each given path is relative to the
                // assets root.
                out.putNextEntry(new ZipEntry("assets/" + files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // addAssetPath is reached by reflection because it is not public; the zip joins the
        // AssetManager's paths, and earlier additions stay, so later files build on them.
        ReflectionHelpers.callInstanceMethod(context.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, zip.getAbsolutePath()));
    }

    /** Starts the game with those assets and waits until X5 is ready and the game is shown. */
    private WebView startGame(String... files) throws Exception {
        return shown(withAssets(files).setup().get());
    }

    private static ViewGroup content(H5GameActivity game) {
        return game.findViewById(android.R.id.content);
    }

    private WebView shown(H5GameActivity game) throws Exception {
        // Registered before the wait, so a page-finish broadcast sent as soon as the page loads is
        // caught.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(GameWebViewClient.PAGE_FINISH_ACTION));
        // showGame puts the WebView in as the content view, so a child there means the game is
        // shown.
        assertTrue(TestSupport.waitFor(() -> content(game).getChildCount() > 0));
        WebView webView = (WebView) content(game).getChildAt(0);
        // getView returns the platform WebView that the X5 view wraps here; its shadow holds the
        // client and the last loaded URL.
        platformView = (android.webkit.WebView) webView.getView();
        return webView;
    }

    /** A request as the platform hands it to the WebView's client. */
    private WebResourceResponse request(final String url) {
        WebViewClient client = shadowOf(platformView).getWebViewClient();
        // A plain GET for a subresource, with no headers.
        return client.shouldInterceptRequest(platformView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        });
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole served stream as UTF-8.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aGameShowsItsEntryUrlOnceX5IsReady() throws Exception {
        List<String> x5 = new ArrayList<>();
        // Registered on the application context before the activity exists, so the process's one
        // ready broadcast is caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                x5.add(intent.getAction());
            }
        }, new IntentFilter(X5Util.X5_INIT_ACTION));
        H5GameActivity game = withAssets().setup().get();

        WebView webView = shown(game);
        assertTrue(X5Util.isX5Init());
        assertEquals(X5Util.X5_INIT_ACTION, x5.get(0));
        // No marker assets and no game id select DefaultGame.
        assertTrue(game.iGameDifCompatible instanceof DefaultGame);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(ENTRY, shadowOf(platformView).getLastLoadedUrl());
        // The default game serves nothing from assets.
        assertNull(request("https://h5.example/game/main.js"));
    }

    @Test
    public void theGameClassComesFromTheBundledAssetsOrTheGameId() throws Exception {
        // Assets only, without setup; createGameDif is called directly each time.
        H5GameActivity game = withAssets().get();
        assertTrue(GameDifCreator.createGameDif(game) instanceof DefaultGame);
        addAssets(game, "jzxxz/config.json", "{}");
        assertTrue(GameDifCreator.createGameDif(game) instanceof JzxjzGame);
        TestSupport.metaData().putString("DL_GAME_ID", "121");
        // Assets accumulate, so each step shows that its marker outranks all earlier ones; the
        // order, highest first, is txd_dapu, cn_shj_outweb, jmxy_res, game id 121,
        // jzxxz/config.json, then the default.
        assertTrue(GameDifCreator.createGameDif(game) instanceof HlxxzGame);
        addAssets(game, "jmxy_res/res/a.js", "");
        assertTrue(GameDifCreator.createGameDif(game) instanceof JmxyGame);
        addAssets(game, "cn_shj_outweb/a.js", "");
        assertTrue(GameDifCreator.createGameDif(game) instanceof QgshjGame);
        addAssets(game, "txd_dapu/a.js", "");
        assertTrue(GameDifCreator.createGameDif(game) instanceof TxdGame);
    }

    @Test
    public void txdServesAssetsWhoseVersionIsInTheCachedList() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "txd_oldVersion.json");
        // txd_oldVersion.json in the data folder maps a file name, or a map folder's name followed
        // by _map.mpt, to the version that a request must ask for.
        Files.write(cached.toPath(), "{\"a.png\":\"3\",\"m01_map.mpt\":\"5\",\"list.json\":\"2\"}".getBytes(StandardCharsets.UTF_8));
        startGame("txd_dapu/assets/ui/a.png", "png", "txd_dapu/assets/maps/m01/0_0.png", "tile",
                "txd_dapu/assets/maps/list.json", "list");

        // a.png is listed with version 3, so v=3 is served from assets as image/png with UTF-8
        // encoding.
        WebResourceResponse response = request("https://cdn.example/txd/txd_dapu/assets/ui/a.png?v=3");
        assertEquals("image/png", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals("png", body(response));
        // A tile in maps/m01 is checked against m01_map.mpt, which is 5.
        assertEquals("tile", body(request("https://cdn.example/txd/txd_dapu/assets/maps/m01/0_0.png?v=5")));
        // v=4 does not match the listed 3, so the request goes to the network.
        assertNull(request("https://cdn.example/txd/txd_dapu/assets/ui/a.png?v=4"));
        // A file directly in the maps folder is looked up by its own name.
        assertEquals("list", body(request("https://cdn.example/txd/txd_dapu/assets/maps/list.json?v=2")));
        // Requests outside txd_dapu are not served.
        assertNull(request("https://h5.example/game/main.js"));
    }

    @Test
    public void txdWithoutAVersionListLeavesRequestsToTheNetwork() throws Exception {
        startGame("txd_dapu/assets/ui/a.png", "png");
        // Same file and version, but with no cached list nothing is served.
        assertNull(request("https://cdn.example/txd/txd_dapu/assets/ui/a.png?v=3"));
    }

    @Test
    public void qgshjServesItsFolderWithTheTypesOfContentTypeJson() throws Exception {
        // evdelix_chameleon/content_type.json maps file suffixes to content types.
        startGame("cn_shj_outweb/game.js", "js", "cn_shj_outweb/res/a.atlas", "atlas", "cn_shj_outweb/res/LICENSE", "mit",
                "evdelix_chameleon/content_type.json", "{\".js\":\"text/javascript\"}");

        // The query is ignored when finding the asset.
        WebResourceResponse script = request("https://cdn.example/cn_shj_outweb/game.js?v=1");
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("js", body(script));
        WebResourceResponse atlas = request("https://cdn.example/cn_shj_outweb/res/a.atlas");
        // A suffix that the list lacks gets application/octet-stream.
        assertEquals("application/octet-stream", atlas.getMimeType());
        assertEquals("atlas", body(atlas));
        // A name without a suffix is still served.
        assertEquals("mit", body(request("https://cdn.example/cn_shj_outweb/res/LICENSE")));
    }

    @Test
    public void jmxyServesKnownSuffixesFromItsFolder() throws Exception {
        startGame("jmxy_res/res/a.json", "{}", "jmxy_res/res/a.mp3", "mp3");

        // The URL's res/a.json part is found under jmxy_res, and .json is served as text/plain.
        WebResourceResponse json = request("https://cdn.example/jm/res/a.json");
        assertEquals("text/plain", json.getMimeType());
        assertEquals("{}", body(json));
        // An existing .mp3 is not served, and neither is a missing .json.
        assertNull(request("https://cdn.example/jm/res/a.mp3"));
        assertNull(request("https://cdn.example/jm/res/missing.json"));
    }

    @Test
    public void jzxjzServesConfiguredFilesAndRewritesFetchedJson() throws Exception {
        // This JSON is what the remote URL answers.
        HttpsServer server = httpsServer("{\"version\":\"1\",\"cdn\":\"\",\"debug\":\"1\"}");
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The new default socket factory trusts the server's self-signed certificate, so
        // HttpsURLConnection can reach the server; the old factory is put back in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(((SSLContext) server.getHttpsConfigurator().getSSLContext()).getSocketFactory());
        String remote = "https://127.0.0.1:" + server.getAddress().getPort() + "/game/version.json";
        try {
            // config.json maps a URL either to an asset path, whose file is served, or to a JSON
            // object that is merged into what the URL returns.
            startGame("jzxxz/config.json", "{\"https://cdn.example/jz/main.js\":\"jzxxz/main.js\","
                    + "\"" + remote + "\":{\"version\":\"9\",\"cdn\":\"new\"}}", "jzxxz/main.js", "main");

            // The query is dropped before the URL is looked up in config.json.
            WebResourceResponse file = request("https://cdn.example/jz/main.js?t=1");
            assertEquals("main", body(file));
            // The served file allows any origin to read it.
            assertEquals("*", file.getResponseHeaders().get("Access-Control-Allow-Origin"));
            WebResourceResponse fetched = request(remote + "?t=2");
            // The object's keys overwrite the fetched ones, version 1 becoming 9 and an empty cdn
            // becoming new, while debug, which the config lacks, is kept.
            assertEquals("{\"version\":\"9\",\"cdn\":\"new\",\"debug\":\"1\"}", body(fetched));
            assertNull(request("https://cdn.example/jz/other.js"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            server.stop(0);
        }
    }

    @Test
    public void jzxjzTurnsLocalFilesOffWhenTheEntryUrlSaysSo() throws Exception {
        // canLoadLocal=0 in the entry URL turns off local serving for this game.
        TestSupport.metaData().putString("DL_GAME_URL", ENTRY + "?canLoadLocal=0");
        startGame("jzxxz/config.json", "{\"https://cdn.example/jz/main.js\":\"jzxxz/main.js\"}", "jzxxz/main.js", "main");
        assertNull(request("https://cdn.example/jz/main.js"));
    }

    /** An https server on loopback with a certificate for 127.0.0.1, answering every path with body. */
    private static HttpsServer httpsServer(String body) throws Exception {
        File keys = File.createTempFile("keys", ".p12");
        // Removed so that keytool creates the keystore itself instead of reading an empty file.
        keys.delete();
        // A key pair whose certificate names the loopback IP both as CN and in the SAN, since
        // HTTPS host checking looks for an IP in the SAN.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storepass", "secret", "-alias", "loopback", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").inheritIO().start();
        // keytool's exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the client trusts exactly this certificate.
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Port 0 takes any free port, which the test reads back with getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client reads the body to its end.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void pageFinishedOtherThanAboutBlankIsAnnounced() throws Exception {
        startGame();
        WebViewClient client = shadowOf(platformView).getWebViewClient();
        client.onPageFinished(platformView, "about:blank");
        // A condition that never holds makes waitFor run out its time, which gives a wrongly sent
        // broadcast the chance to arrive.
        TestSupport.waitFor(() -> false);
        assertTrue(broadcasts.isEmpty());
        client.onPageFinished(platformView, ENTRY);
        assertTrue(TestSupport.waitFor(() -> broadcasts.contains(GameWebViewClient.PAGE_FINISH_ACTION)));
    }

    @Test
    public void hlxxzAddsTheNotchHeightToTheGameUrl() throws Exception {
        TestSupport.metaData().putString("DL_GAME_ID", "121");
        startGame();
        // HlxxzGame, picked by game id 121, appends the notch height, here 0, as a query
        // parameter.
        assertEquals(ENTRY + "?notch_height=0", shadowOf(platformView).getLastLoadedUrl());

        TestSupport.reset();
        TestSupport.metaData().putString("DL_GAME_URL", ENTRY + "?from=app");
        startGame();
        // An entry URL that already has a query gets the parameter after &.
        assertEquals(ENTRY + "?from=app&notch_height=0", shadowOf(platformView).getLastLoadedUrl());
    }
}
