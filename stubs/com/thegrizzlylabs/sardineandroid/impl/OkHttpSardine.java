// Stand-in for the sardine-android WebDAV client (com.thegrizzlylabs.sardineandroid), written for this project:
// the Sardine calls SyncManager makes, on OkHttp, with basic auth sent on every request.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSardine implements Sardine {

    private static final String DAV = "DAV:";
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/></D:prop></D:propfind>";

    private final OkHttpClient client = new OkHttpClient();
    private String authorization;

    public OkHttpSardine() {
    }

    @Override
    public void setCredentials(String username, String password) {
        authorization = Credentials.basic(username, password, StandardCharsets.UTF_8);
    }

    @Override
    public boolean exists(String url) throws IOException {
        try (Response response = execute(request(url).head())) {
            if (response.code() == 404) {
                return false;
            }
            check(response);
            return true;
        }
    }

    @Override
    public void createDirectory(String url) throws IOException {
        send(request(url).method("MKCOL", null));
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        send(request(url).put(RequestBody.create(localFile, MediaType.parse(contentType))));
    }

    @Override
    public void delete(String url) throws IOException {
        send(request(url).delete());
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        HttpUrl base = parse(url);
        // The real library's list asks for all properties and fills each DavResource with size,
        // dates and type, while this stub asks only for resourcetype and keeps just the decoded
        // last path segment as the name.
        Request.Builder builder = request(url).header("Depth", "1")
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, MediaType.parse("application/xml; charset=utf-8")));
        NodeList responses;
        try (Response response = execute(builder)) {
            check(response);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            responses = factory.newDocumentBuilder().parse(response.body().byteStream())
                    .getElementsByTagNameNS(DAV, "response");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad PROPFIND answer from " + url, e);
        }
        List<DavResource> resources = new ArrayList<>();
        for (int i = 0; i < responses.getLength(); i++) {
            NodeList hrefs = ((Element) responses.item(i)).getElementsByTagNameNS(DAV, "href");
            if (hrefs.getLength() == 0) {
                continue;
            }
            HttpUrl href = base.resolve(hrefs.item(0).getTextContent().trim());
            if (href == null) {
                throw new IOException("Bad href in PROPFIND answer from " + url);
            }
            List<String> segments = href.pathSegments();
            String name = segments.get(segments.size() - 1);
            if (name.isEmpty() && segments.size() > 1) {
                name = segments.get(segments.size() - 2);
            }
            resources.add(new DavResource(name));
        }
        return resources;
    }

    @Override
    public InputStream get(String url) throws IOException {
        Response response = execute(request(url).get());
        try {
            check(response);
        } catch (IOException e) {
            response.close();
            throw e;
        }
        return response.body().byteStream();
    }

    private Request.Builder request(String url) throws IOException {
        Request.Builder builder = new Request.Builder().url(parse(url));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private static HttpUrl parse(String url) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("Not an http(s) URL: " + url);
        }
        return httpUrl;
    }

    private Response execute(Request.Builder builder) throws IOException {
        return client.newCall(builder.build()).execute();
    }

    private void send(Request.Builder builder) throws IOException {
        try (Response response = execute(builder)) {
            check(response);
        }
    }

    private static void check(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException(response.code() + " " + response.message() + " for "
                    + response.request().method() + " " + response.request().url());
        }
    }
}
