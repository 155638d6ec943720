/*
 * Stand-in for AndServer 1.x's FileBrowser, which no registry reachable here serves: the files
 * under a folder, and each folder as a page that links the entries in it.
 */
package com.yanzhenjie.andserver.website;

import java.io.File;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class FileBrowser extends StorageWebsite {
    public FileBrowser(String path) {
        super(path);
    }

    @Override
    protected Response serveFolder(File folder, String uri) {
        String base = uri.endsWith("/") ? uri : uri + "/";
        StringBuilder html = new StringBuilder("<html><body><h1>").append(base).append("</h1><ul>");
        File[] entries = folder.listFiles();
        for (File entry : entries == null ? new File[0] : entries) {
            String name = entry.getName() + (entry.isDirectory() ? "/" : "");
            html.append("<li><a href=\"").append(base).append(name).append("\">").append(name).append("</a></li>");
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, NanoHTTPD.MIME_HTML, html.append("</ul></body></html>").toString());
    }
}
