package com.jalsalix.apac;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Thin HTTP client for the package registry API.
 *
 * <p>Five operations are modeled:</p>
 * <ul>
 *   <li>{@link #searchPackages(String)} - {@code GET /searchPackages?q=&lt;query&gt;}</li>
 *   <li>{@link #listVersions(String)} - {@code GET /listVersions?name=&lt;name&gt;}</li>
 *   <li>{@link #getPackage(String, String)} -
 *       {@code GET /getPackage?name=&lt;name&gt;&version=&lt;version&gt;}</li>
 *   <li>{@link #downloadPackage(String, String)} -
 *       {@code GET /downloadPackage?name=&lt;name&gt;&version=&lt;version&gt;}</li>
 *   <li>{@link #publishPackage(byte[], String, String, String)} -
 *       {@code POST /publishPackage} (multipart/form-data, bearer auth)</li>
 * </ul>
 *
 * <p>All non-2xx responses surface as {@link RegistryException} carrying the
 * registry's {@code error.code} field when the body parses as JSON.</p>
 */
public final class RegistryClient {

    /**
     * Thrown when the registry replies with a non-2xx status or a JSON error
     * envelope. {@link #code()} mirrors the registry's {@code error.code}.
     */
    public static final class RegistryException extends IOException {
        /**
         * The registry's error.code, or "http_<status>" when the body has none.
         */
        private final String code;
        /**
         * Zero when the exception did not come from an HTTP status, such as an empty or
         * unparseable body.
         */
        private final int httpStatus;

        public RegistryException(String code, String message) {
            this(code, message, 0);
        }

        public RegistryException(String code, String message, int httpStatus) {
            super(message);
            this.code = code;
            this.httpStatus = httpStatus;
        }

        public RegistryException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
            this.httpStatus = 0;
        }

        public String code() { return code; }
        public int httpStatus() { return httpStatus; }
    }

    private static final MediaType ZIP = MediaType.parse("application/zip");

    private final String baseUrl;
    private final OkHttpClient http;

    /**
     * Builds a client with a default OkHttp configuration (10s connect, 2m
     * read/write timeouts). Use {@link #RegistryClient(String, OkHttpClient)}
     * to inject a custom client.
     *
     * @param baseUrl https:// base URL of the registry. Trailing slash optional.
     *                Validated to use the {@code https} scheme.
     */
    public RegistryClient(String baseUrl) {
        this(baseUrl, defaultHttpClient());
    }

    private static OkHttpClient defaultHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build();
    }

    public RegistryClient(String baseUrl, OkHttpClient http) {
        Objects.requireNonNull(baseUrl, "baseUrl");
        Objects.requireNonNull(http, "http");
        // Only the scheme prefix is checked, case-insensitively; the rest of the URL is not
        // validated here.
        if (!baseUrl.toLowerCase().startsWith("https://")) {
            throw new IllegalArgumentException(
                    "registry must use HTTPS; got: '" + baseUrl + "'");
        }
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.http = http;
    }

    public String baseUrl() { return baseUrl; }

    // ---- Endpoints ----

    /**
     * Forwards {@code q} to the registry's search endpoint and returns the
     * raw JSON body.
     */
    public JsonObject searchPackages(String query) throws IOException {
        Objects.requireNonNull(query, "query");
        String url = baseUrl + "/searchPackages?q=" + urlEncode(query);
        return getJson(url);
    }

    /**
     * Lists the versions of {@code name}; returns the raw JSON body.
     */
    public JsonObject listVersions(String name) throws IOException {
        Objects.requireNonNull(name, "name");
        String url = baseUrl + "/listVersions?name=" + urlEncode(name);
        return getJson(url);
    }

    /**
     * Returns the registry's document for {@code name@version}.
     */
    public JsonObject getPackage(String name, String version) throws IOException {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(version, "version");
        String url = baseUrl + "/getPackage?name=" + urlEncode(name)
                + "&version=" + urlEncode(version);
        return getJson(url);
    }

    /**
     * Reads the package zip in full into the returned byte array.
     */
    public byte[] downloadPackage(String name, String version) throws IOException {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(version, "version");
        String url = baseUrl + "/downloadPackage?name=" + urlEncode(name)
                + "&version=" + urlEncode(version);

        Request request = new Request.Builder().url(url).get().build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw errorFromResponse(response);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new RegistryException("empty_response", "registry returned no body");
            }
            // The whole zip is buffered in memory; the response is closed when the try block ends.
            return body.bytes();
        }
    }

    /**
     * Publishes a zip with bearer auth and returns the registry's JSON reply.
     *
     * <p>{@code name} and {@code version} are used to build the multipart
     * filename.</p>
     */
    public JsonObject publishPackage(byte[] zipBytes, String name, String version, String bearerKey)
            throws IOException {
        Objects.requireNonNull(zipBytes, "zipBytes");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(bearerKey, "bearerKey");

        // The filename is built from name and version as given, without encoding, for example
        // "foo-1.2.0.zip".
        String filename = name + "-" + version + ".zip";
        RequestBody zipPart = RequestBody.create(zipBytes, ZIP);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("package", filename, zipPart)
                .build();

        Request request = new Request.Builder()
                .url(baseUrl + "/publishPackage")
                .header("Authorization", "Bearer " + bearerKey)
                .post(body)
                .build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw errorFromResponse(response);
            }
            return readJsonBody(response);
        }
    }

    // ---- Helpers ----

    private JsonObject getJson(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw errorFromResponse(response);
            }
            return readJsonBody(response);
        }
    }

    private static JsonObject readJsonBody(Response response) throws IOException {
        ResponseBody body = response.body();
        // A missing or empty body is returned as an empty object, so callers must treat every
        // field as optional.
        if (body == null) return new JsonObject();
        String text = body.string();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement parsed = new JsonParser().parse(text);
            if (!parsed.isJsonObject()) {
                // This exception is caught by the handler below and wrapped again with a "could
                // not parse" message.
                throw new RegistryException("malformed_response",
                        "registry returned non-object JSON: " + text);
            }
            return parsed.getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new RegistryException("malformed_response",
                    "could not parse registry response: " + ex.getMessage(), ex);
        }
    }

    private static RegistryException errorFromResponse(Response response) throws IOException {
        int status = response.code();
        ResponseBody body = response.body();
        // The body can be read only once, and the text is kept for the generic message below.
        String text = body != null ? body.string() : "";
        try {
            JsonElement parsed = new JsonParser().parse(text);
            if (parsed.isJsonObject()) {
                JsonObject root = parsed.getAsJsonObject();
                if (root.has("error") && root.get("error").isJsonObject()) {
                    JsonObject err = root.getAsJsonObject("error");
                    // When the error object has no code or message, the status stands in, for
                    // example "http_503".
                    String code = err.has("code") ? err.get("code").getAsString() : "http_" + status;
                    String message = err.has("message") ? err.get("message").getAsString()
                            : "registry returned HTTP " + status;
                    return new RegistryException(code, message, status);
                }
            }
        } catch (RuntimeException ignored) {
            // fall through to a generic exception below
        }
        // This fallback covers bodies that are not JSON, are empty, or carry no error object;
        // non-empty text is appended.
        return new RegistryException("http_" + status,
                "registry returned HTTP " + status + (text.isEmpty() ? "" : ": " + text),
                status);
    }

    private static String urlEncode(String value) {
        // Encodes spaces as '+', which query strings accept.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
