/*
 * Reads the PNG once, at class initialisation, into DATA, copying the resource stream 4096 bytes
 * at a time.
 */
package com.jaltevia.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
The Skip button over the video pre-roll: a plain placeholder picture (a light rounded box with
the word "Skip"), PictureClose.png beside this class.
 */
class PictureClose {
    static final byte[] DATA = read("PictureClose.png");

    private static byte[] read(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = PictureClose.class.getResourceAsStream(name)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            // A failed read is only logged; DATA then keeps whatever bytes arrived before the
            // failure, possibly none.
            AppLog.e("PictureClose", "can't read " + name + ": " + e.getMessage());
        }
        return out.toByteArray();
    }
}
