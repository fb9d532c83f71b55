/*
 * Tests AutomaticErrorReportingManager against an IssueTracker that is started before each test
 * with a temporary folder and stopped after it. The tracker's URL is handed to the manager, and
 * each filed issue is read back from the folder as <project>-<number>.json. The test checks the
 * summary and description escaping, the project and component for missing rights, and the result
 * when the tracker is down.
 */
package cern.fesa.control.errorreporting;

import cern.fesa.control.BaseTest;
import cern.fesa.utils.service.ServiceLocator;

import issuetracker.IssueTracker;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ErrorReportingTest extends BaseTest {

    private File folder;
    private IssueTracker tracker;
    private AutomaticErrorReportingManager manager;

    @Before
    public void startTracker() throws Exception {
        folder = Files.createTempDirectory("issues").toFile();
        tracker = new IssueTracker(0, folder);
        tracker.start();
        manager = ServiceLocator.getService(AutomaticErrorReportingManager.class);
        manager.setTrackerUrl(tracker.getUrl());
    }

    @After
    public void stopTracker() {
        tracker.stop();
    }

    @Test
    public void testReportFiledAndAnswered() throws Exception {
        // as the plug-in's error report connector sends it: the comment JSON-escaped
        ErrorReportingUtilities.ReportResult result = manager.reportNewIssue("Build of \"Pump\" failed",
                "make: *** [all] Error 2\\n\\tat Pump.cpp", "P2");
        Assert.assertTrue(result.getMessage(), result.isSubmitted());
        String issue = Files.readString(new File(folder, "FESA-1.json").toPath());
        Assert.assertTrue(issue, issue.contains("\"summary\":\"Build of \\\"Pump\\\" failed\""));
        Assert.assertTrue(issue, issue.contains("\"description\":\"make: *** [all] Error 2\\n\\tat Pump.cpp\""));

        // the lab's reports of missing rights go to the infrastructure's project
        AutomaticErrorReportProduction.report("Directory /common/x could not be created. Missing appropriate rights.");
        issue = Files.readString(new File(folder, "CSCOIN-1.json").toPath());
        Assert.assertTrue(issue, issue.contains("\"component\":\"acc-clus\""));

        // With the tracker stopped, reportNewIssue must return an unsubmitted result instead of
        // throwing; the @After method then stops the tracker a second time.
        tracker.stop();
        Assert.assertFalse(manager.reportNewIssue("Not filed", "", "P3").isSubmitted());
    }
}
