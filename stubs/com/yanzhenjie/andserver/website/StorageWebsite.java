/*
 * Stand-in for AndServer 1.x's StorageWebsite, which no registry reachable here serves: the files
 * under a folder as a static website, a folder by its index.html.
 */
package com.yanzhenjie.andserver.website;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class StorageWebsite {
    private final File root;

    public StorageWebsite(String path) {
        root = new File(path);
    }

    public Response serve(String uri) {
        File file = new File(root, uri);
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                return notFound();
            }
            if (file.isDirectory()) {
                return serveFolder(file, uri);
            }
            if (!file.isFile()) {
                return notFound();
            }
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK,
                    NanoHTTPD.getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                    NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        }
    }

    protected Response serveFolder(File folder, String uri) {
        return serve(uri.replaceFirst("/*$", "/index.html"));
    }

    protected static Response notFound() {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
    }
}
