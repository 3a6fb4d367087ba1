// Stand-in for the sardine-android WebDAV client (com.thegrizzlylabs.sardineandroid), written for this project:
// only the calls SyncManager makes. URLs are taken as the app writes them (spaces, Chinese); a server
// answer outside 2xx comes back as IOException.
package com.thegrizzlylabs.sardineandroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {

    void setCredentials(String username, String password);

    /** HEAD: 2xx 为 true，404 为 false */
    boolean exists(String url) throws IOException;

    /** MKCOL */
    void createDirectory(String url) throws IOException;

    void put(String url, File localFile, String contentType) throws IOException;

    void delete(String url) throws IOException;

    /** PROPFIND Depth 1: 先是集合本身，再是其成员，按服务器给的顺序 */
    List<DavResource> list(String url) throws IOException;

    /** 调用方读完后关闭 */
    InputStream get(String url) throws IOException;
}
