/*
 * Sends calls for configured target hosts to a mock server and passes all other calls unchanged to
 * a wrapped CloseableHttpClient. doExecute and the handler form of execute both compare the target
 * HttpHost's string form with the set built from the mocker's targets. On a match they rewrite the
 * request URI and execute the rewritten wrapper.
 */
package com.drarenor.athena.appcore.http;

import com.drarenor.athena.appcore.AppCoreProperties;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class ProxyMockerHttpClient extends CloseableHttpClient {
    CloseableHttpClient realHttpClient;


    public ProxyMockerHttpClient(CloseableHttpClient realHttpClient, AppCoreProperties.Mocker mocker) {
        this.realHttpClient = realHttpClient;
        this.mocker = mocker;
        // ArrayUtils.isNotEmpty is false for a null or empty targets array, so the set stays empty
        // and no call is redirected. Targets are stored as given, so matching is exact and
        // case-sensitive.
        if (ArrayUtils.isNotEmpty(this.mocker.getTargets())) {
            for (String target : this.mocker.getTargets()) {
                needMockerServerUris.add(target);
            }
        }

    }

    public Set<String> needMockerServerUris = new HashSet<>();

    AppCoreProperties.Mocker mocker;




    @Override
    protected CloseableHttpResponse doExecute(HttpHost httpHost, HttpRequest httpRequest, HttpContext httpContext) throws IOException, ClientProtocolException {

        HttpRequestWrapper httpRequestWrapper = HttpRequestWrapper.wrap(httpRequest);

        // check need mocker server url or not
        String targetHost = httpHost.toString();
        if (needMockerServerUris.contains(targetHost)) {
            // Every occurrence of the host string in the URI text is replaced, so a relative URI
            // without the host is left unchanged. The wrapper is sent to the host of its new URI.
            String newUrl = httpRequestWrapper.getURI().toString().replace(targetHost, mocker.getUri());
            httpRequestWrapper.setURI(URI.create(newUrl));
            return realHttpClient.execute(httpRequestWrapper, httpContext);
        }

        return realHttpClient.execute(httpHost, httpRequest, httpContext);
    }

    @Override
    public HttpParams getParams() {
        return realHttpClient.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return realHttpClient.getConnectionManager();
    }


    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest, ResponseHandler<? extends T> responseHandler, HttpContext httpContext) throws IOException, ClientProtocolException {

        HttpRequestWrapper httpRequestWrapper = HttpRequestWrapper.wrap(httpRequest);
        String targetHost = httpHost.toString();
        // Same host rewrite as doExecute; the handler goes with the rewritten wrapper, so it
        // processes the mock server's response.
        if (needMockerServerUris.contains(targetHost)) {
            String newUrl = httpRequestWrapper.getURI().toString().replace(targetHost, mocker.getUri());
            httpRequestWrapper.setURI(URI.create(newUrl));
            return realHttpClient.execute(httpRequestWrapper, responseHandler, httpContext);
        }

        return realHttpClient.execute(httpHost, httpRequest, responseHandler, httpContext);
    }

    @Override
    public void close() throws IOException {
        realHttpClient.close();
    }
}
