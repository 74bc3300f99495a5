/*
 * Runs the scheduled mail tasks directly and checks the mails they write into
 * target/test-maildrop. task finds the task instance among the host's Runnable services, and mails
 * reads the drop back filtered by text. Each test counts mails before and after a run, because
 * earlier tests and runs leave their mails in the same folder. The DAM tests change the checker's
 * configuration and restore it in finally, so the shared host keeps its test setup for later
 * classes.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.mac.core.impl.notification.DailyFeedDigestTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.apache.sling.testing.mock.osgi.HostActivation;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Jobs 41 and 42: the scheduled digest and report mails, run as the host's scheduler runs them.
 */
public class ScheduledTest extends HostedTest {

    /** The mails in the drop that contain the text, oldest first. */
    static List<String> mails(String text) throws Exception {
        List<String> mails = new ArrayList<String>();
        // listFiles returns null when the folder does not exist yet, and the method then returns
        // an empty list. Files are sorted by File's natural path order.
        File[] files = new File("target/test-maildrop").listFiles();
        Arrays.sort(files == null ? new File[0] : files);
        for (int i = 0; files != null && i < files.length; i++) {
            String mail = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
            if (mail.contains(text)) {
                mails.add(mail);
            }
        }
        return mails;
    }

    static <T extends Runnable> T task(Class<T> type) throws Exception {
        // Returns the first registered Runnable of the given type, or null when there is none, in
        // which case the caller's run() throws.
        for (Runnable task : host.getServices(Runnable.class)) {
            if (type.isInstance(task)) {
                return type.cast(task);
            }
        }
        return null;
    }

    /** Job 41: the daily digest lists the changed card and the comments of others since it was last sent. */
    @Test
    public void mailsDailyDigest() throws Exception {
        String page = host.getService(com.adobe.mac.core.api.MacHelper.class)
                .getUserProfilePage(BoardsTest.login("alice"), "alice", true).getPath();
        // Saving emailDigest=daily on the profile page subscribes alice to the daily digest.
        multipart("alice", page + "/jcr:content.save.html", "image/png", "emailDigest", "daily");
        String title = unique("Digest ");
        String card = CardsTest.staticCard(BoardsTest.createBoard(title));
        // bob's comment on alice's fresh card is activity by another user that the digest should
        // report.
        post("bob", card + ".mac-comment.json", "text", "Looks good to me");

        task(DailyFeedDigestTask.class).run();
        List<String> digests = mails(title);
        // After one run, the unique board title appears in exactly one mail.
        assertEquals(1, digests.size());
        assertTrue(digests.get(0), digests.get(0).contains("Looks good to me"));

        // A second run straight after finds nothing new since the last send, so alice's mail count
        // does not change.
        int before = mails("To: alice@geometrixx.example").size();
        task(DailyFeedDigestTask.class).run();
        assertEquals(before, mails("To: alice@geometrixx.example").size());

        // since lastSent: only the new comment of another user
        post("alice", card + ".mac-comment.json", "text", "My own note");
        post("carol", card + ".mac-comment.json", "text", "Second thought");
        // On the third run, alice's own comment is left out and bob's earlier one was already
        // sent, so carol's is the only new entry, making two digests for this title.
        task(DailyFeedDigestTask.class).run();
        digests = mails(title);
        String next = digests.get(digests.size() - 1);
        assertEquals(2, digests.size());
        assertTrue(next, next.contains("Second thought") && !next.contains("Looks good to me") && !next.contains("My own note"));
    }

    /** Job 42: a tenant over the count threshold is reported to the recipients; a zero threshold checks nothing. */
    @Test
    public void mailsDamVolumeReport() throws Exception {
        // Two fresh assets push the tenant past the count threshold set in the test configuration.
        CardsTest.asset(unique("volume-"));
        CardsTest.asset(unique("volume-"));
        int before = mails("Subject: DAM Volume Report").size();
        task(DAMVolumeChecker.class).run();
        List<String> reports = mails("Subject: DAM Volume Report");
        assertEquals(before + 1, reports.size());
        String report = reports.get(reports.size() - 1);
        assertTrue(report, report.contains("To: ops@geometrixx.example"));
        assertTrue(report, report.contains("<h3>Exceeded Tenants</h3><html><table><tr><th>Tenant</th><th>Assets Size</th>"
                + "<th>Assets Count</th><th></th></tr><tr><td>geometrixx</td>"));

        String pid = DAMVolumeChecker.class.getName();
        // The current properties are kept so the finally block can restore the test configuration
        // for later tests.
        Configuration config = host.getService(ConfigurationAdmin.class).getConfiguration(pid);
        Dictionary<String, Object> configured = config.getProperties();
        try {
            // With both thresholds at 0, a freshly activated checker runs but sends nothing, so
            // the report count stays at before + 1.
            MockOsgi.setConfigForPid(host.getBundleContext(), pid, "recipients", new String[] { "ops@geometrixx.example" },
                    "countThreshold", 0, "sizeThreshold", 0);
            ((Runnable) HostActivation.registerInjectActivateService(DAMVolumeChecker.class, host.getBundleContext())).run();
            assertEquals(before + 1, mails("Subject: DAM Volume Report").size());
        } finally {
            config.update(configured);
        }
    }

    /** Job 42: without recipients the checker disables itself, and the host registers no task for it. */
    @Test
    public void damVolumeCheckerWithoutRecipientsIsDisabled() throws Exception {
        String pid = DAMVolumeChecker.class.getName();
        Configuration config = host.getService(ConfigurationAdmin.class).getConfiguration(pid);
        Dictionary<String, Object> configured = config.getProperties();
        try {
            // An empty recipients array makes activation return null, meaning no Runnable is
            // registered for the checker.
            MockOsgi.setConfigForPid(host.getBundleContext(), pid, "recipients", new String[0]);
            assertNull(HostActivation.registerInjectActivateService(DAMVolumeChecker.class, host.getBundleContext()));
        } finally {
            config.update(configured);
        }
    }
}
