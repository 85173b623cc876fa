/*
 * Exposes native Android operations to the web layer of a Capacitor app: app details, opening
 * allowed external pages, HTTPS requests to one fixed origin, CSV sharing, and over-the-air
 * replacement of the web bundle. Requests and CSV sharing run on a three-thread pool, while update
 * downloads run one at a time on their own thread. All network traffic goes through http, which
 * pins the origin and keeps one cookie jar shared by every call. An update goes from checkUpdate,
 * which downloads and verifies a manifest and its files into a directory named by the version
 * hash, to applyUpdate, which persists that name and points the bridge at it. On the next start,
 * load re-verifies the persisted directory and reuses it unless the native build changed.
 */
package com.talvelia.backgammonstudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "StudioNative")
public class StudioNativePlugin extends Plugin {
  /**
   * Only origin for native HTTP calls; http rejects any built target whose scheme or host differs
   * from it.
   */
  private static final String REMOTE = "https://studio-web.example";

  /**
   * Shared by request and shareCSV, so up to three of those network jobs run at once.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(3);
  /**
   * Keeps update downloads in sequence; together with the updating flag, at most one checkUpdate
   * job is queued or running.
   */
  private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
  /**
   * With a null store, CookieManager keeps cookies in memory only, and ACCEPT_ORIGINAL_SERVER
   * keeps each cookie only for the host that set it. http locks on this object around every
   * access.
   */
  private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

  /**
   * Web bundle directory the bridge is serving; null means the bundled assets. checkUpdate
   * compares against it to report availability.
   */
  private File currentDirectory;
  /**
   * Verified download waiting to be applied; written by the update thread and read by applyUpdate,
   * both under the plugin's monitor.
   */
  private File readyDirectory;
  /**
   * True while a checkUpdate job is pending; set and cleared under synchronized(this).
   */
  private boolean updating;

  @PluginMethod
  public void getAppInfo(PluginCall call) {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      JSObject result = new JSObject();
      result.put("platform", "android");
      result.put("videoCalls", true);
      result.put("oauthBrowser", true);
      result.put("oauthCallback", true);
      result.put("version", info.versionName);
      // Android P added the long version code; older releases use the int versionCode. The value
      // is returned as a string.
      result.put("build", String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode));
      result.put("bundleId", getContext().getPackageName());
      call.resolve(result);
    } catch (Exception error) {
      call.reject("App version unavailable");
    }
  }

  @PluginMethod
  public void openAuth(PluginCall call) {
    try {
      Uri uri = Uri.parse(call.getString("url", ""));
      // An empty url parses with a null scheme and fails here, as does any scheme, host or path
      // other than the exact https OAuth v2 authorization endpoint.
      boolean allowed = "https".equals(uri.getScheme()) && "accounts.google.com".equals(uri.getHost()) && "/o/oauth2/v2/auth".equals(uri.getPath());
      if (!allowed) throw new Exception();
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
      call.resolve();
    } catch (Exception error) {
      call.reject("Cannot open Google sign-in");
    }
  }

  @PluginMethod
  public void openStore(PluginCall call) {
    try {
      Uri uri = Uri.parse(call.getString("url", ""));
      // Any path on the Play host over https is accepted, unlike openAuth, which also fixes the
      // path.
      boolean allowed = "https".equals(uri.getScheme()) && "play.google.com".equals(uri.getHost());
      if (!allowed) throw new Exception();
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
      call.resolve();
    } catch (Exception error) {
      call.reject("Cannot open Google Play");
    }
  }

  @Override
  public void load() {
    // Holds one subdirectory per downloaded version hash, plus temporary staging directories made
    // by checkUpdate.
    File root = new File(getContext().getFilesDir(), "StudioWeb");
    try {
      SharedPreferences preferences = getContext().getSharedPreferences("studio", Context.MODE_PRIVATE);
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
      // Identifies the installed native build; for example, versionName 1.4 with code 12 gives
      // packageName:1.4:12.
      String nativeBuild = getContext().getPackageName() + ":" + info.versionName + ":" + build;
      // A new native build discards the downloaded web version and falls back to the bundled one.
      if (!nativeBuild.equals(preferences.getString("webNativeBuild", ""))) {
        // commit writes synchronously, so the new key is stored before returning, and the bridge
        // keeps its default asset path.
        preferences.edit().remove("webVersion").putString("webNativeBuild", nativeBuild).commit();
        return;
      }
      String version = preferences.getString("webVersion", "");
      File directory = new File(root, version);
      // An empty or malformed stored version fails the 64-hex check, and a directory whose files
      // no longer match their hashes fails validDirectory; either way the bundled assets stay in
      // use.
      if (version.matches("[a-f0-9]{64}") && validDirectory(directory)) {
        currentDirectory = directory;
        getBridge().executeOnMainThread(() -> getBridge().setServerBasePath(directory.getAbsolutePath()));
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Reads the stream fully into memory and closes it; a null stream yields an empty array. The
   * total is checked before each chunk is written, so with limit 2000000 a read that brings it to
   * 2000001 throws and no over-limit data is returned.
   */
  private byte[] readLimited(InputStream stream, int limit) throws IOException {
    if (stream == null) return new byte[0];
    try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int total = 0;
      for (int count; (count = stream.read(buffer)) != -1;) {
        total += count;
        if (total > limit) throw new IOException("Response too large");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Result of one HTTP exchange: status code, capped body bytes, and the Content-Type header,
   * which may be null.
   */
  private static class Reply {
    int status;
    byte[] data;
    String type;
  }

  /**
   * Sends one request to REMOTE plus path. Redirects are not followed, so a 3xx comes back as its
   * own status. Error statuses read the error stream and are returned rather than thrown. The
   * connection is disconnected in finally.
   */
  private Reply http(String path, String method, String body, int limit) throws Exception {
    URI target = URI.create(REMOTE + path);
    // Catches a path that changes the authority of the concatenated URI, such as one starting with
    // '@'. A null host throws instead, which callers also treat as failure.
    if (!target.getScheme().equals("https") || !target.getHost().equals(URI.create(REMOTE).getHost())) {
      throw new IOException("Invalid origin");
    }
    HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(15000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Origin", REMOTE);
    connection.setRequestProperty("x-studio-client", "mobile");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Cache-Control", "no-cache");
    synchronized (cookies) {
      // get returns request headers, normally a Cookie entry whose values are joined with '; '.
      for (Map.Entry<String, List<String>> entry : cookies.get(target, Collections.emptyMap()).entrySet()) {
        connection.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
      }
    }
    try {
      // Only methods other than GET and HEAD send the body; with request's empty default, a POST
      // writes zero bytes.
      if (!method.equals("GET") && !method.equals("HEAD")) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      Reply reply = new Reply();
      reply.status = connection.getResponseCode();
      reply.type = connection.getContentType();
      synchronized (cookies) {
        // Cookies from every response are stored, including from error responses, before the body
        // is read.
        cookies.put(target, connection.getHeaderFields());
      }
      InputStream stream = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      reply.data = readLimited(stream, limit);
      return reply;
    } finally {
      connection.disconnect();
    }
  }

  @PluginMethod
  public void request(PluginCall call) {
    String path = call.getString("path", "");
    String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
    String body = call.getString("body", "");
    // Only paths under /api/ without '..' or '#', methods GET, POST or HEAD, and bodies up to
    // 2000000 characters pass. The method was upper-cased first, so 'post' is accepted.
    boolean valid = path.startsWith("/api/") && !path.contains("..") && !path.contains("#")
      && Arrays.asList("GET", "POST", "HEAD").contains(method) && body.length() <= 2000000;
    if (!valid) {
      call.reject("Solicitud inválida");
      return;
    }
    executor.execute(() -> {
      long started = SystemClock.elapsedRealtime();
      // Calls under /api/access/ log status and duration with the query string stripped, so
      // /api/access/x?a=1 logs as /api/access/x.
      boolean audit = path.startsWith("/api/access/");
      try {
        Reply response = http(path, method, body, 2000000);
        if (audit) Log.i("StudioAuth", "HTTP " + response.status + " " + path.split("\\?", 2)[0] + " " + (SystemClock.elapsedRealtime() - started) + "ms");
        JSObject result = new JSObject();
        result.put("status", response.status);
        // The body is decoded as UTF-8 whatever the content type, and HTTP error statuses still
        // resolve.
        result.put("body", new String(response.data, StandardCharsets.UTF_8));
        result.put("contentType", response.type);
        call.resolve(result);
      } catch (Exception error) {
        if (audit) Log.w("StudioAuth", "Transport " + error.getClass().getSimpleName());
        call.reject("No se pudo conectar. Revisá tu conexión y volvé a intentarlo.");
      }
    });
  }

  @PluginMethod
  public void ready(PluginCall call) {
    JSObject result = new JSObject();
    result.put("platform", "capacitor-android");
    call.resolve(result);
  }

  /**
   * Lowercase hex SHA-256 of 64 characters; masking with 255 keeps negative bytes as two digits,
   * so -1 becomes ff.
   */
  private String hash(byte[] bytes) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder builder = new StringBuilder();
    for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
    return builder.toString();
  }

  private byte[] readFile(File file) throws IOException {
    return readLimited(new FileInputStream(file), 2000000);
  }

  private void writeFile(File file, byte[] bytes) throws IOException {
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(bytes);
      // sync flushes the bytes to the device before close, so verified files are on disk before
      // the staging directory is renamed.
      output.getFD().sync();
    }
  }

  /**
   * Accepts a body of at most 100000 bytes with a 64-hex version, 1 to 79 entries with unique
   * names and 64-hex hashes, and index.html, modules.js and native-runtime.js present. Any breach
   * throws.
   */
  private JSONObject manifest(byte[] bytes) throws Exception {
    if (bytes.length > 100000) throw new IOException("Invalid manifest");
    JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    if (!object.getString("version").matches("[a-f0-9]{64}")) throw new IOException("Invalid version");
    JSONArray files = object.getJSONArray("files");
    if (files.length() == 0 || files.length() >= 80) throw new IOException("Invalid files");
    Set<String> names = new HashSet<>();
    for (int index = 0; index < files.length(); index += 1) {
      JSONObject entry = files.getJSONObject(index);
      String name = entry.getString("name");
      // Names start with a letter or digit and contain no slash, so files stay inside the version
      // directory. A source field is allowed only on index.html, and only with the value
      // app-shell.txt.
      if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") || name.contains("..") || !names.add(name)
        || !entry.getString("sha256").matches("[a-f0-9]{64}")
        || entry.has("source") && (!name.equals("index.html") || !entry.getString("source").equals("app-shell.txt"))) {
        throw new IOException("Invalid file");
      }
    }
    if (!names.contains("index.html") || !names.contains("modules.js") || !names.contains("native-runtime.js")) {
      throw new IOException("Unsupported resources");
    }
    return object;
  }

  /**
   * Valid only if the stored manifest passes manifest() and each listed file is at most 2000000
   * bytes and matches its sha256. A missing file makes readFile throw, so the result is false.
   */
  private boolean validDirectory(File directory) {
    try {
      JSONObject remoteManifest = manifest(readFile(new File(directory, "app-manifest.json")));
      JSONArray files = remoteManifest.getJSONArray("files");
      for (int index = 0; index < files.length(); index += 1) {
        JSONObject entry = files.getJSONObject(index);
        File file = new File(directory, entry.getString("name"));
        if (file.length() > 2000000 || !hash(readFile(file)).equals(entry.getString("sha256"))) return false;
      }
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Deletes only the direct children and then the directory itself, matching the flat layout that
   * manifest names allow.
   */
  private void removeStaging(File directory) {
    File[] files = directory.listFiles();
    if (files != null) for (File file : files) file.delete();
    directory.delete();
  }

  @PluginMethod
  public void checkUpdate(PluginCall call) {
    synchronized (this) {
      // A concurrent call resolves at once with available false instead of queueing a second
      // download.
      if (updating) {
        JSObject result = new JSObject();
        result.put("available", false);
        call.resolve(result);
        return;
      }
      updating = true;
    }
    updateExecutor.execute(() -> {
      File staging = null;
      try {
        Reply manifestResponse = http("/app-manifest.json", "GET", "", 100000);
        if (manifestResponse.status != 200) throw new IOException("Manifest unavailable");
        JSONObject remoteManifest = manifest(manifestResponse.data);
        String version = remoteManifest.getString("version");
        File root = new File(getContext().getFilesDir(), "StudioWeb");
        root.mkdirs();
        File destination = new File(root, version);
        // Download into a staging directory and publish it by renaming once every file is verified.
        if (!validDirectory(destination)) {
          staging = new File(root, "staging-" + UUID.randomUUID());
          staging.mkdirs();
          JSONArray files = remoteManifest.getJSONArray("files");
          int total = 0;
          for (int index = 0; index < files.length(); index += 1) {
            JSONObject entry = files.getJSONObject(index);
            // Each resource is fetched by its source if present, else by its name, and is always
            // written under its name, so index.html may come from app-shell.txt.
            Reply response = http("/" + entry.optString("source", entry.getString("name")), "GET", "", 2000000);
            total += response.data.length;
            // The running total caps an update at 15000000 bytes; eight 2000000-byte files pass at
            // 14000000 after seven, then abort at 16000000.
            if (response.status != 200 || total > 15000000 || !hash(response.data).equals(entry.getString("sha256"))) {
              throw new IOException("Invalid resource");
            }
            writeFile(new File(staging, entry.getString("name")), response.data);
          }
          // The manifest is written last, so staging cannot pass validDirectory before every
          // resource is in place.
          writeFile(new File(staging, "app-manifest.json"), manifestResponse.data);
          // A leftover invalid directory for this version is removed so that renameTo can succeed.
          if (destination.exists()) removeStaging(destination);
          if (!staging.renameTo(destination)) throw new IOException("Unable to publish resource directory");
          // Clearing staging keeps finally from deleting the published directory.
          staging = null;
        }
        synchronized (this) {
          readyDirectory = destination;
        }
        JSObject result = new JSObject();
        // With currentDirectory null, meaning bundled assets, any verified download reports
        // available.
        result.put("available", !destination.equals(currentDirectory));
        call.resolve(result);
      } catch (Exception ignored) {
        call.reject("No se pudo actualizar. Se conserva la copia local.");
      } finally {
        // A partial staging directory is deleted on failure, and updating is cleared in every case
        // so later checks can run.
        if (staging != null) removeStaging(staging);
        synchronized (this) {
          updating = false;
        }
      }
    });
  }

  @PluginMethod
  public void applyUpdate(PluginCall call) {
    File directory;
    synchronized (this) {
      directory = readyDirectory;
    }
    // The ready directory is hashed again, so files changed since checkUpdate block the switch.
    if (directory == null || !validDirectory(directory)) {
      call.reject("No hay una actualización verificada");
      return;
    }
    currentDirectory = directory;
    getContext().getSharedPreferences("studio", Context.MODE_PRIVATE)
      .edit().putString("webVersion", directory.getName()).apply();
    getActivity().runOnUiThread(() -> {
      // The call resolves before the bridge switches its base path.
      call.resolve();
      getBridge().setServerBasePath(directory.getAbsolutePath());
    });
  }

  @PluginMethod
  public void shareCSV(PluginCall call) {
    executor.execute(() -> {
      try {
        byte[] bytes;
        String path = call.getString("path", "");
        // Only a session CSV path is fetched from the server; any other path falls back to the
        // base64 payload.
        if (path.matches("/api/sessions/[A-Za-z0-9_-]+/csv")) {
          Reply response = http(path, "GET", "", 2000000);
          if (response.status != 200) throw new IOException("Validá tu historial para descargar el archivo");
          bytes = response.data;
        } else {
          String encoded = call.getString("base64", "");
          // The encoded length is capped at 10000000 characters, about 7500000 decoded bytes.
          if (encoded.length() == 0 || encoded.length() > 10000000) throw new IOException("Archivo inválido");
          bytes = Base64.decode(encoded, Base64.DEFAULT);
        }
        File directory = new File(getContext().getCacheDir(), "shared-csv");
        directory.mkdirs();
        File file = new File(directory, "chouette-" + UUID.randomUUID() + ".csv");
        writeFile(file, bytes);
        // getUriForFile throws if the file lies outside the provider's configured paths, and that
        // ends in rejection.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        // The read grant lets the app chosen from the chooser open the content URI.
        getActivity().runOnUiThread(() -> {
          Intent intent = new Intent(Intent.ACTION_SEND).setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getActivity().startActivity(Intent.createChooser(intent, "Compartir CSV"));
          call.resolve();
        });
      } catch (Exception error) {
        // The IOException messages set above reach the web layer as rejection text.
        call.reject(error.getMessage());
      }
    });
  }
}
