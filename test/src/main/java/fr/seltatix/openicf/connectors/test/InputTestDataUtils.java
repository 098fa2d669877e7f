/*
 * Loads a classpath resource through this class's class loader and returns its whole content
 * decoded as UTF-8 text.
 */
package fr.seltatix.openicf.connectors.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads test input data from the classpath.
 */
public class InputTestDataUtils {

    /**
     * @param resourceName classpath resource name
     * @return the resource content as UTF-8 text
     */
    public static String readFromResource(String resourceName) throws IOException {
        InputStream in = InputTestDataUtils.class.getClassLoader().getResourceAsStream(resourceName);
        // getResourceAsStream gives null for a missing resource, so that case becomes an
        // IOException naming the resource rather than a NullPointerException on read.
        if (in == null) {
            throw new IOException("Resource not found: " + resourceName);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Closed in finally so the stream is released even when reading fails.
            in.close();
        }
    }
}
