package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP client with its own user agent, cookies and redirect policy. It asks servers for gzip,
 * and getContent unpacks such a body.
 */
public class HttpSession {

    @NotNull
    private final CloseableHttpClient client;

    /**
     * Private so that every session gets its connection manager and compression setting through
     * create.
     */
    private HttpSession(@NotNull CloseableHttpClient client) {
        this.client = client;
    }

    /**
     * The context is not needed by this client and may be null.
     */
    @NotNull
    public static HttpSession create(@NonNls @NotNull String userAgent, @Nullable Context context, @NotNull CookieStore cookieStore, boolean followRedirects) {
        // Android's framework holds older copies of a few of this library's TLS classes, which
        // break its default connection manager; plain HTTP connections leave them out.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .setUserAgent(userAgent)
                .setDefaultCookieStore(cookieStore)
                .disableContentCompression();
        // Without redirect handling, a 3xx response is returned to the caller as it is.
        if (!followRedirects) {
            builder.disableRedirectHandling();
        }
        return new HttpSession(builder.build());
    }

    @NotNull
    public HttpResponse execute(@NotNull HttpUriRequest request) throws IOException {
        // addHeader, not setHeader, so a request passed in twice carries the header twice.
        // Compression is disabled on the client, so nothing else asks for gzip.
        request.addHeader("Accept-Encoding", "gzip");
        return client.execute(request);
    }

    /**
     * The body of the entity, unpacked when the server sent it gzipped.
     */
    @NotNull
    public static InputStream getContent(@NotNull HttpEntity entity) throws IOException {
        InputStream inputStream = entity.getContent();
        Header encoding = entity.getContentEncoding();
        // Compared ignoring case. Any other encoding, such as deflate, is returned still encoded.
        if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
            inputStream = new GZIPInputStream(inputStream);
        }
        return inputStream;
    }

    /**
     * Ends the session; a download still running fails.
     */
    public void close() throws IOException {
        // Also closes the connection manager, so the session cannot be used again.
        client.close();
    }
}
