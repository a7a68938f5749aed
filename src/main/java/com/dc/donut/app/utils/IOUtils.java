/*
 * Small I/O helpers that turn checked exceptions into RuntimeException.
 */
package com.dc.donut.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 text. The stream is not closed. A read failure is
     * rethrown unchecked.
     */
    public static String toString(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are collected before decoding, so a UTF-8 character split across two 4096-byte
            // reads still decodes correctly.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * URL-encodes the text as UTF-8, so it can be used as an id in a URL or an attribute.
     */
    public static String encode(String text) {
        try {
            // Uses form encoding, so "a b/c" becomes "a+b%2Fc".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }
}
