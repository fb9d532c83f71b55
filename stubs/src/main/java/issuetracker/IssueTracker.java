/*
 * Stand-in for the issue tracker to which the tooling files its error reports (AutomaticErrorReportingManager), a
 * server that cannot be had here. It is a small HTTP server on this machine: each issue posted to it as a JSON
 * object is filed as a file <KEY>.json in a folder, and it answers 201 Created with {"key":"<KEY>"}; an issue
 * without a summary is refused with 400 Bad Request. Started with: IssueTracker PORT FOLDER (port 0: any free port).
 */
package issuetracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in issue tracker: files the issues posted to it into a folder.
 */
public class IssueTracker {

    private static final Pattern SUMMARY = Pattern.compile("\"summary\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final Pattern PROJECT = Pattern.compile("\"project\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"");

    private final HttpServer server;

    private final File folder;

    /**
     * Creates the tracker; it answers once started.
     *
     * @param port the port it listens to on this machine, 0 for any free port
     * @param folder the folder it files the issues into
     * @throws IOException if the port cannot be had
     */
    public IssueTracker(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts answering. */
    public void start() {
        folder.mkdirs();
        server.start();
    }

    /** Stops answering. */
    public void stop() {
        server.stop(0);
    }

    /**
     * @return the URL to which issues are posted
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/issues";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String issue = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher summary = SUMMARY.matcher(issue);
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"issues are posted\"}");
            }
            else if (!summary.find() || summary.group(1).isBlank()) {
                answer(exchange, 400, "{\"error\":\"an issue needs a summary\"}");
            }
            else {
                Matcher project = PROJECT.matcher(issue);
                String prefix = project.find() ? project.group(1) : "ISSUE";
                int number = 1;
                while (new File(folder, prefix + "-" + number + ".json").exists()) {
                    number++;
                }
                String key = prefix + "-" + number;
                Files.writeString(new File(folder, key + ".json").toPath(), issue + "\n");
                System.out.println("Issue " + key + " filed: " + summary.group(1));
                answer(exchange, 201, "{\"key\":\"" + key + "\"}");
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the tracker until the process is stopped.
     *
     * @param args the port and the folder the issues are filed into
     * @throws IOException if the port cannot be had
     */
    public static void main(String[] args) throws IOException {
        IssueTracker tracker = new IssueTracker(Integer.parseInt(args[0]), new File(args[1]));
        tracker.start();
        System.out.println("Issue tracker at " + tracker.getUrl() + ", filing into " + new File(args[1]).getAbsolutePath());
    }
}
