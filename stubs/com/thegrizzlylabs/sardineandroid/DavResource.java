// Stand-in for the sardine-android WebDAV client (com.thegrizzlylabs.sardineandroid), written for this project:
// one entry of a PROPFIND answer.
package com.thegrizzlylabs.sardineandroid;

public class DavResource {

    private final String name;

    /** @param name 解码后的最后一段路径，不带结尾的 "/" */
    public DavResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
