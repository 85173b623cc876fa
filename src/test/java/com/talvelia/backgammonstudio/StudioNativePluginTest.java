/*
 * Robolectric tests that start MainActivity and drive StudioNativePlugin by posting the same JSON
 * message the page sends to the androidBridge interface, then read the reply from the last
 * fromNative script the WebView evaluated. Network calls reach StudioWebStub, which starts on the
 * first serve() over a TemporaryFolder and stops after each test. The tests check the "studio"
 * preferences (webNativeBuild, webVersion), the bridge's server base path, started intents and the
 * StudioWeb folder under the files directory. Calling startApp again in a test builds a new
 * activity over the same preferences and files, which stands for an app restart.
 */
package com.talvelia.backgammonstudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.CookieHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StudioWebStub;

/** Drives the plugin through MainActivity and Capacitor's Bridge, as the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StudioNativePluginTest.ShadowServiceWorkerController.class)
public class StudioNativePluginTest {
  /** Robolectric has no WebView provider, so nothing answers ServiceWorkerController otherwise. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new controller whose settings are null and whose client setter drops
      // its argument.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  /**
   * A fresh folder per test, deleted afterwards, that the stub serves as the web root.
   */
  @Rule public TemporaryFolder web = new TemporaryFolder();
  /**
   * Stays null until a test calls serve(), so tests that never serve have no server at all.
   */
  private HttpsServer server;
  private MainActivity activity;
  /**
   * A new test instance starts at 0, so the first call in each test uses id "1". Each call gets
   * its own id so its reply can be told apart from earlier ones.
   */
  private int callbackId;

  @Before
  public void startApp() {
    // The fake WebView package must be set before buildActivity, because setup() runs the whole
    // create, start and resume cycle at once.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the tasks the start posted to the main looper, so the stored build and base path are
    // settled before a test reads them.
    shadowOf(getMainLooper()).idle();
  }

  @After
  public void stopServer() {
    // A delay of 0 frees port 443 at once, so the next test's stub can bind it again.
    if (server != null) server.stop(0);
  }

  /** Posts the page's message to the androidBridge handler and returns the fromNative(...) reply. */
  private JSONObject call(String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String id = String.valueOf(++callbackId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
      .put("type", "message").put("callbackId", id).put("pluginId", "StudioNative").put("methodName", method)
      .put("options", new JSONObject(options)).toString());
    // The reply can come after the post returns, so this idles the main looper and sleeps 10 ms up
    // to 1000 times, about 10 seconds, before failing.
    for (int tries = 0; tries < 1000; tries += 1) {
      shadowOf(getMainLooper()).idle();
      // Only the last evaluated script is visible, so the callbackId match stops an earlier call's
      // reply from being taken for this one.
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
        // Cuts the "window.Capacitor.fromNative(" prefix and the closing ")" off, so
        // "window.Capacitor.fromNative({...})" leaves the JSON object "{...}".
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("No reply to " + method);
  }

  private JSONObject resolved(String method, String options) throws Exception {
    JSONObject reply = call(method, options);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    // Gives null when the reply carries no data object.
    return reply.optJSONObject("data");
  }

  private String rejected(String method, String options) throws Exception {
    JSONObject reply = call(method, options);
    assertFalse(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  private SharedPreferences preferences() {
    return activity.getSharedPreferences("studio", Context.MODE_PRIVATE);
  }

  @Test
  public void startStoresTheNativeBuildAndANewBuildForgetsTheDownloadedVersion() {
    // The expected value is package name, version name and version code joined by colons, as the
    // manifest gives them.
    String build = "com.talvelia.backgammonstudio:1.0:1";
    assertEquals(build, preferences().getString("webNativeBuild", ""));
    // "public" is the bundled web folder, used while no downloaded version has been applied.
    assertEquals("public", activity.getBridge().getServerBasePath());
    // commit() writes at once, so the restart on the next line sees an older build that had a
    // downloaded version stored.
    preferences().edit().putString("webNativeBuild", "com.talvelia.backgammonstudio:0.9:0").putString("webVersion", "a".repeat(64)).commit();
    startApp();
    assertEquals(build, preferences().getString("webNativeBuild", ""));
    // A native build different from the stored one drops webVersion, so a version fetched under an
    // older build is not served.
    assertFalse(preferences().contains("webVersion"));
  }

  @Test
  public void getAppInfoReadsTheManifest() throws Exception {
    JSONObject info = resolved("getAppInfo", "{}");
    assertEquals("android", info.getString("platform"));
    assertEquals("1.0", info.getString("version"));
    assertEquals("1", info.getString("build"));
    assertEquals("com.talvelia.backgammonstudio", info.getString("bundleId"));
  }

  @Test
  public void readyAnswersTheHandshake() throws Exception {
    assertEquals("capacitor-android", resolved("ready", "{}").getString("platform"));
  }

  private void assertOpensOnly(String method, String url, String otherUrl, String message) throws Exception {
    // getNextStartedActivity consumes the intent, so each check sees only the intent that this
    // call started.
    resolved(method, "{url: '" + url + "'}");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(url, intent.getDataString());
    assertEquals(message, rejected(method, "{url: '" + otherUrl + "'}"));
  }

  @Test
  public void openAuthOpensOnlyGoogleSignIn() throws Exception {
    // The host is the same but the token endpoint is refused, so only the sign-in URL opens.
    assertOpensOnly("openAuth", "https://accounts.google.com/o/oauth2/v2/auth?client_id=studio",
      "https://accounts.google.com/o/oauth2/token", "Cannot open Google sign-in");
  }

  @Test
  public void openStoreOpensOnlyGooglePlay() throws Exception {
    // Plain http to the same host is refused.
    assertOpensOnly("openStore", "https://play.google.com/store/apps/details?id=com.talvelia.backgammonstudio",
      "http://play.google.com/store", "Cannot open Google Play");
  }

  /** The bytes behind the content:// uri of the share sheet that the last shareCSV opened. */
  private String sharedCSV() throws Exception {
    // The share intent is wrapped in a chooser, and its EXTRA_STREAM holds the FileProvider uri of
    // the written file.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals("com.talvelia.backgammonstudio.fileprovider", uri.getAuthority());
    return new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
  }

  private void serve(String path, String content) throws Exception {
    File file = new File(web.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    // The stub reads files on each request, so files written by later serve calls are answered
    // without restarting it.
    if (server == null) server = StudioWebStub.start(web.getRoot().toPath());
  }

  @Test
  public void requestReachesTheServerAndKeepsItsCookies() throws Exception {
    // Capacitor's CapacitorCookies sends cookies too, through the default handler: leave only the plugin's.
    CookieHandler.setDefault(null);
    serve("api/status.json", "{\"online\":true}");
    JSONObject reply = resolved("request", "{path: '/api/status.json'}");
    assertEquals(200, reply.getInt("status"));
    assertEquals("{\"online\":true}", reply.getString("body"));
    assertEquals("application/json", reply.getString("contentType"));

    // A POST under /api/access/ makes the stub set a session cookie, and the query holds a token
    // that must stay out of the log.
    JSONObject echo = new JSONObject(resolved("request", "{path: '/api/access/login?token=secret', method: 'post', body: '{\"a\":1}'}").getString("body"));
    assertEquals("POST", echo.getString("method"));
    assertEquals("{\"a\":1}", echo.getString("body"));
    assertEquals("https://studio-web.example", echo.getString("origin"));
    assertEquals("mobile", echo.getString("client"));
    // Reads the first StudioAuth log line, which must show the status and the path but not the
    // query.
    String log = ShadowLog.getLogsForTag("StudioAuth").get(0).msg;
    assertTrue(log, log.startsWith("HTTP 200 /api/access/login ") && !log.contains("secret"));

    echo = new JSONObject(resolved("request", "{path: '/api/games', method: 'POST'}").getString("body"));
    // The cookie set at sign-in comes back on a later request, so the plugin keeps cookies between
    // calls.
    assertTrue(echo.getString("cookie").contains("session="));

    reply = resolved("request", "{path: '/api/status.json', method: 'HEAD'}");
    assertEquals(200, reply.getInt("status"));
    // A HEAD reply has an empty body but still reports the file's content type.
    assertEquals("", reply.getString("body"));
    assertEquals("application/json", reply.getString("contentType"));
  }

  @Test
  public void requestRejectsBadCallsAndAMissingServer() throws Exception {
    // Paths outside /api/ are refused before any connection is made, and so are paths that climb
    // out of /api/ with "..", and methods other than GET, POST and HEAD.
    assertEquals("Solicitud inválida", rejected("request", "{path: '/app-manifest.json'}"));
    assertEquals("Solicitud inválida", rejected("request", "{path: '/api/../app-manifest.json'}"));
    assertEquals("Solicitud inválida", rejected("request", "{path: '/api/games', method: 'PUT'}"));
    // No serve() ran in this test, so nothing listens and the connection fails with this message.
    assertEquals("No se pudo conectar. Revisá tu conexión y volvé a intentarlo.", rejected("request", "{path: '/api/games'}"));
  }

  /** One test: FileProvider keeps its roots for the process, and each Robolectric test has a new cache folder. */
  @Test
  public void shareCSVSharesBase64OrTheServersSession() throws Exception {
    resolved("shareCSV", "{base64: 'YSxiCjEsMgo='}");
    // The base64 text decodes to exactly these CSV bytes, "a,b\n1,2\n".
    assertEquals("a,b\n1,2\n", sharedCSV());
    // An empty base64 string is refused before any share sheet opens.
    assertEquals("Archivo inválido", rejected("shareCSV", "{base64: ''}"));

    serve("api/sessions/s-1/csv", "move,score\n1,2\n");
    resolved("shareCSV", "{path: '/api/sessions/s-1/csv'}");
    assertEquals("move,score\n1,2\n", sharedCSV());
    // The stub has no file at s-2 and answers 404, which the plugin turns into this message.
    assertEquals("Validá tu historial para descargar el archivo", rejected("shareCSV", "{path: '/api/sessions/s-2/csv'}"));
  }

  /**
   * Lower-case hex of the SHA-256 of the UTF-8 bytes, always 64 characters, the form the manifest
   * uses.
   */
  private static String sha256(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02x", value));
    }
    return hex.toString();
  }

  /** Serves a web version, index.html from app-shell.txt; modules.js is left out when null. */
  private String serveVersion(String modules, String modulesHash) throws Exception {
    serve("app-shell.txt", "<html>shell</html>");
    serve("native-runtime.js", "runtime();");
    JSONArray files = new JSONArray()
      .put(new JSONObject().put("name", "index.html").put("source", "app-shell.txt").put("sha256", sha256("<html>shell</html>")))
      .put(new JSONObject().put("name", "native-runtime.js").put("sha256", sha256("runtime();")));
    if (modules != null) {
      serve("modules.js", modules);
      files.put(new JSONObject().put("name", "modules.js").put("sha256", modulesHash));
    }
    String version = sha256(files.toString());
    serve("app-manifest.json", new JSONObject().put("version", version).put("files", files).toString());
    return version;
  }

  private File webRoot() {
    // Verified versions are stored here, one folder for each version.
    return new File(activity.getFilesDir(), "StudioWeb");
  }

  @Test
  public void checkUpdateRejectsABadManifestOrFileAndApplyUpdateNeedsOne() throws Exception {
    String failed = "No se pudo actualizar. Se conserva la copia local.";
    // A manifest that lists no modules.js is rejected.
    serveVersion(null, null);
    assertEquals(failed, rejected("checkUpdate", "{}"));
    // modules.js is served, but the hash the manifest gives is for other content, so the check
    // fails.
    serveVersion("modules();", sha256("modules(2);"));
    assertEquals(failed, rejected("checkUpdate", "{}"));
    // StudioWeb exists but is empty, so neither failed check left a folder behind.
    assertArrayEquals(new String[0], webRoot().list());
    // applyUpdate needs an earlier checkUpdate that passed verification.
    assertEquals("No hay una actualización verificada", rejected("applyUpdate", "{}"));
  }

  @Test
  public void updateIsVerifiedAppliedAndServedAtTheNextStart() throws Exception {
    String version = serveVersion("modules();", sha256("modules();"));
    assertTrue(resolved("checkUpdate", "{}").getBoolean("available"));
    // The verified files are stored under StudioWeb in a folder named for the version.
    File directory = new File(webRoot(), version);
    assertArrayEquals(new String[] {version}, webRoot().list());
    String[] names = directory.list();
    Arrays.sort(names);
    // The manifest itself is stored with the files it lists.
    assertArrayEquals(new String[] {"app-manifest.json", "index.html", "modules.js", "native-runtime.js"}, names);
    // The file is stored as index.html, with the content fetched from its source app-shell.txt.
    assertEquals("<html>shell</html>", Files.readString(new File(directory, "index.html").toPath()));

    resolved("applyUpdate", "{}");
    assertEquals(version, preferences().getString("webVersion", ""));
    // Applying stores the version and switches the bridge to the new folder at once, with no
    // restart.
    assertEquals(directory.getAbsolutePath(), activity.getBridge().getServerBasePath());

    startApp();
    // After a restart the stored version is still served.
    assertEquals(directory.getAbsolutePath(), activity.getBridge().getServerBasePath());
    // Editing a stored file after it was verified makes its hash stop matching the manifest.
    Files.writeString(new File(directory, "modules.js").toPath(), "changed();");
    startApp();
    // The files are checked again at start, so the changed file sends the bridge back to the
    // bundled "public" folder.
    assertEquals("public", activity.getBridge().getServerBasePath());
  }
}
