/*
 * Two static helpers: URI-component encoding, and a thread join that swallows interruption.
 */
package com.jaltevia.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class Utils {
    /**
     * Encodes as JavaScript's encodeURIComponent does: all but A-Z a-z 0-9 - _ . ! ~ * ' ( ) becomes
     * %XX of its UTF-8 bytes. Null gives null.
     */
    static String encodeURIComponent(String s) {
        if (s == null)
            return null;
        try {
            // URLEncoder does form encoding, so its output is patched: + goes back to %20 and the
            // marks it escapes are restored. For example, a b(c)! gives a+b%28c%29%21, which
            // becomes a%20b(c)!.
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    // Waits for the thread to end; an interruption of the waiting thread ends the wait quietly.
    static void joinNoExc(Thread t) {
        try {
            t.join();
        } catch (InterruptedException e) {
        }
    }
}
