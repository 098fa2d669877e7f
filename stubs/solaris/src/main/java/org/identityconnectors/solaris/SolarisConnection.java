// Stand-in for org.identityconnectors.solaris.SolarisConnection (not served by any registry),
// written from its callers in this project: each command runs with /bin/sh -c on this machine,
// which stands in for the web cluster host.
package org.identityconnectors.solaris;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.identityconnectors.framework.common.exceptions.ConnectorException;

/**
 * Shell session on the web cluster host.
 */
public class SolarisConnection {

    /**
     * Handles an output line that matched its pattern.
     */
    public interface ErrorHandler {
        void handle(String line);
    }

    /**
     * Runs a command.
     * 
     * @param command shell command line
     * @return its output (standard output and error), without the final newline
     */
    public String executeCommand(String command) {
        return executeCommand(command, Collections.<String, ErrorHandler> emptyMap(), Collections.<String> emptySet());
    }

    /**
     * Runs a command, then hands each output line to the handler of the first pattern it matches.
     * 
     * @param command shell command line
     * @param errorHandlers handler by regular expression
     * @param rejects regular expressions of lines that make the command fail
     * @return its output (standard output and error), without the final newline
     */
    public String executeCommand(String command, Map<String, ErrorHandler> errorHandlers, Set<String> rejects) {
        String output = run(command);
        for (String line : output.split("\n")) {
            for (String reject : rejects) {
                if (Pattern.compile(reject).matcher(line).find()) {
                    throw new ConnectorException(line);
                }
            }
            for (Map.Entry<String, ErrorHandler> errorHandler : errorHandlers.entrySet()) {
                if (Pattern.compile(errorHandler.getKey()).matcher(line).find()) {
                    errorHandler.getValue().handle(line);
                    break;
                }
            }
        }
        return output;
    }

    private String run(String command) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                output.write(buffer, 0, n);
            }
            process.waitFor();
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        } catch (IOException e) {
            throw new ConnectorException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectorException(e);
        }
    }
}
