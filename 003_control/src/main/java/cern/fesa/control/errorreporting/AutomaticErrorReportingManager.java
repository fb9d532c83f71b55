package cern.fesa.control.errorreporting;

import cern.fesa.control.errorreporting.ErrorReportingUtilities.ReportResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files the error reports of the tooling as new issues in the issue tracker. An issue goes to the tracker as a JSON
 * object (project, component, summary, description, priority) posted to the tracker's URL; the tracker answers
 * <code>201 Created</code> with the key of the filed issue.
 */
public class AutomaticErrorReportingManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutomaticErrorReportingManager.class);

    private static final int TIMEOUT = 10000;

    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]*)\"");

    /** Double quotes that the caller's escaping of a comment left as they were */
    private static final Pattern UNESCAPED_QUOTE = Pattern.compile("(?<!\\\\)\"");

    // Set through their setters
    private String trackerUrl;
    private String project;
    private String component;

    /**
     * @param trackerUrl the URL to which new issues are posted
     */
    public void setTrackerUrl(String trackerUrl) {
        this.trackerUrl = trackerUrl;
    }

    /**
     * @param project the tracker project of the tooling's issues
     */
    public void setProject(String project) {
        this.project = project;
    }

    /**
     * @param component the component of the tooling's issues in their project
     */
    public void setComponent(String component) {
        this.component = component;
    }

    /**
     * Files an issue in the tooling's project and component.
     *
     * @param summary the summary of the issue
     * @param comment the description of the issue, JSON-escaped as the plug-in's error report connector sends it
     *            (line breaks as <code>\n</code>)
     * @param priority the priority of the issue, e.g. <code>P3</code>
     * @return whether the tracker filed the issue, and its answer
     */
    public ReportResult reportNewIssue(String summary, String comment, String priority) {
        return reportNewIssue(summary, comment, priority, project, component);
    }

    /**
     * Files an issue in the given project and component.
     *
     * @param summary the summary of the issue
     * @param comment the description of the issue, JSON-escaped as the plug-in's error report connector sends it
     *            (line breaks as <code>\n</code>)
     * @param priority the priority of the issue, e.g. <code>P3</code>
     * @param project the tracker project
     * @param component the component in the project
     * @return whether the tracker filed the issue, and its answer
     */
    public ReportResult reportNewIssue(String summary, String comment, String priority, String project,
            String component) {
        String issue = "{\"project\":\"" + ErrorReportingUtilities.escape(project)
                + "\",\"component\":\"" + ErrorReportingUtilities.escape(component)
                + "\",\"summary\":\"" + ErrorReportingUtilities.escape(summary)
                + "\",\"description\":\"" + UNESCAPED_QUOTE.matcher(comment).replaceAll("\\\\\"")
                + "\",\"priority\":\"" + ErrorReportingUtilities.escape(priority)
                + "\"}";
        LOGGER.debug("Reporting to {}: {}", trackerUrl, issue);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(trackerUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(issue.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String reason = connection.getResponseMessage();
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                    : connection.getErrorStream();
            String answer = in == null ? "" : read(in);
            connection.disconnect();
            if (status == HttpURLConnection.HTTP_CREATED) {
                Matcher key = KEY.matcher(answer);
                String message = "Issue " + (key.find() ? key.group(1) + " " : "") + "filed in " + project;
                LOGGER.info(message);
                return new ReportResult(true, message);
            }
            String message = "The issue tracker did not file the issue: " + status + " " + reason
                    + (answer.isEmpty() ? "" : " " + answer);
            LOGGER.warn(message);
            return new ReportResult(false, message);
        } catch (IOException e) {
            String message = "The issue tracker " + trackerUrl + " cannot be reached: " + e;
            LOGGER.warn(message);
            return new ReportResult(false, message);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
