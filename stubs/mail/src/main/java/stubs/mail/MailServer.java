// Stand-in for the mail server (the Zimbra MTA mta01.mail.example and its IMAPS store), written from
// the callers in this project: SMTP on port 25 answers the recipient check of the Zimbra connector,
// IMAPS on port 993 is served by GreenMail with the same mailboxes and passwords.
package stubs.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mail server holding the mailboxes of a file with one {@code address password} per line (blank lines and
 * lines starting with # are skipped). SMTP accepts RCPT TO for a known mailbox only; IMAPS logs in with
 * the address and its password.
 */
public final class MailServer {

    public static final String NAME = "mta01.mail.example";
    public static final int SMTP_PORT = 25;
    public static final int IMAPS_PORT = 993;

    private static final Map<String, String> mailboxes = new HashMap<String, String>();
    private static ServerSocket smtpSocket;
    private static GreenMail greenMail;

    private MailServer() {
    }

    /**
     * Runs the server until killed: {@code java stubs.mail.MailServer <mailbox file>}.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: MailServer <mailbox file>");
            System.exit(2);
        }
        start(args[0]);
        System.out.println(NAME + ": SMTP on port " + SMTP_PORT + ", IMAPS on port " + IMAPS_PORT);
        Thread.currentThread().join();
    }

    /**
     * Reads the mailbox file and starts SMTP on port 25 and IMAPS on port 993.
     */
    public static synchronized void start(String mailboxFile) throws IOException {
        mailboxes.clear();
        for (String line : Files.readAllLines(Paths.get(mailboxFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\s+", 2);
            mailboxes.put(fields[0].toLowerCase(Locale.ROOT), fields.length > 1 ? fields[1] : "");
        }
        greenMail = new GreenMail(new ServerSetup(IMAPS_PORT, "0.0.0.0", ServerSetup.PROTOCOL_IMAPS));
        for (Map.Entry<String, String> mailbox : mailboxes.entrySet()) {
            greenMail.setUser(mailbox.getKey(), mailbox.getKey(), mailbox.getValue());
        }
        greenMail.start();
        smtpSocket = new ServerSocket(SMTP_PORT);
        final ServerSocket listening = smtpSocket;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket client = listening.accept();
                        Thread session = new Thread(new Runnable() {
                            public void run() {
                                smtpSession(client);
                            }
                        });
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        // socket closed by stop()
                    }
                }
            }
        }, "smtp-" + SMTP_PORT);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized void stop() throws IOException {
        if (smtpSocket != null) {
            smtpSocket.close();
            smtpSocket = null;
        }
        if (greenMail != null) {
            greenMail.stop();
            greenMail = null;
        }
    }

    private static void smtpSession(Socket client) {
        try (Socket socket = client;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                PrintWriter out = new PrintWriter(
                        new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII))) {
            reply(out, "220 " + NAME + " ESMTP");
            boolean greeted = false;
            boolean mailFrom = false;
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim().toLowerCase(Locale.ROOT);
                if (command.startsWith("helo ") || command.startsWith("ehlo ")) {
                    greeted = true;
                    reply(out, "250 " + NAME);
                } else if (command.startsWith("mail from:")) {
                    mailFrom = greeted;
                    reply(out, greeted ? "250 2.1.0 Ok" : "503 5.5.1 Error: send HELO/EHLO first");
                } else if (command.startsWith("rcpt to:")) {
                    String address = command.substring("rcpt to:".length()).trim().replaceAll("^<|>$", "");
                    if (!mailFrom) {
                        reply(out, "503 5.5.1 Error: need MAIL command");
                    } else if (mailboxes.containsKey(address)) {
                        reply(out, "250 2.1.5 Ok");
                    } else {
                        reply(out, "550 5.1.1 <" + address + ">: Recipient address rejected: User unknown");
                    }
                } else if (command.equals("rset")) {
                    mailFrom = false;
                    reply(out, "250 2.0.0 Ok");
                } else if (command.equals("quit")) {
                    reply(out, "221 2.0.0 Bye");
                    return;
                } else {
                    reply(out, "502 5.5.2 Error: command not recognized");
                }
            }
        } catch (IOException e) {
            // client went away
        }
    }

    private static void reply(PrintWriter out, String line) {
        out.print(line + "\r\n");
        out.flush();
    }
}
