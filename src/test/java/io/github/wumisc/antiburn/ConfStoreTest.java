/*
 * Each test gets a new private directory named after it plus nanoTime, points conf.test.dir there
 * and calls ConfStore.init, so it starts from the default mirror. The root copy sits at SU_ROOT
 * plus ROOT_CONF and is deleted after each test. Tests write the mirror and the root copy
 * directly, drive ConfStore, and then inspect the mirror, the audit log and the lines of
 * /tmp/lt/su.log as the issued su commands. lastStampRev is static and init does not reset it, so
 * it carries across tests in one JVM.
 */
package io.github.wumisc.antiburn;

import android.content.Context;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ConfStore 保存链路所依赖的规则；每个用例一个全新的私有目录，root 侧副本放在 SU_ROOT 下。 */
class ConfStoreTest {
    private File dir;
    private final File rootCopy = new File(System.getenv("SU_ROOT") + ConfStore.ROOT_CONF);
    private final File journal = new File("/tmp/lt/su.log");

    @BeforeEach
    void freshInstall(TestInfo info) throws Exception {
        dir = new File("target/conf-test/store-" + info.getDisplayName() + "-" + System.nanoTime());
        System.setProperty("conf.test.dir", dir.getAbsolutePath());
        ConfStore.init(new Context());
    }

    @AfterEach
    void dropRootCopy() { rootCopy.delete(); }

    private void writeMirror(String text) throws Exception {
        Files.write(new File(dir, "antiburn.conf").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void writeRootCopy(String text) throws Exception {
        rootCopy.getParentFile().mkdirs();
        Files.write(rootCopy.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void awaitMigration() throws Exception {
        // Joins any live thread named conf-migrate for up to five seconds; one that has already
        // ended is not listed and needs no wait.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("conf-migrate")) t.join(5000);
    }

    @Test
    void revStaysAboveMirrorAndLastStampAfterClockWentBack() throws Exception {
        long future = System.currentTimeMillis() + 10_000_000_000L;
        writeMirror("rev=" + future + "\nenable_status=1\n");
        ConfStore.writeEx("enable_status=0\n");
        long first = ConfStore.revOf(ConfStore.readMirror());
        // The mirror's rev lies about 10^10 ms ahead, so the stamp cannot come from the clock.
        assertTrue(first > future);
        writeMirror("rev=1\nenable_status=0\n");
        ConfStore.writeEx("rev=5\nenable_status=1\n");
        // Mirror rev 1 and text rev 5 are both low, so only lastStampRev keeps this rev above
        // first.
        assertTrue(ConfStore.revOf(ConfStore.readMirror()) > first);
    }

    @Test
    void updateKeepsOtherKeysAuditsOnlyChangesAndPushesToRoot() throws Exception {
        writeMirror("rev=5\nenable_status=1\nhide_duration=30\n");
        // The journal is emptied so that only this save's commands count; the push must be a
        // single su call.
        Files.write(journal.toPath(), new byte[0]);
        ConfStore.update("hide_duration", "60");
        String m = ConfStore.readMirror();
        assertTrue(m.matches("rev=\\d+\nenable_status=1\nhide_duration=60\n"), m);
        String audit = new String(Files.readAllBytes(new File(dir, "save-audit.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(audit.trim().endsWith(" status=1 by=update ch=hide_duration=60"), audit);
        List<String> cmds = Files.readAllLines(journal.toPath());
        assertEquals(1, cmds.size(), cmds.toString());
        assertTrue(cmds.get(0).contains(ConfStore.ROOT_CONF), cmds.toString());
    }

    @Test
    void flipStatusTurnsDefaultMirrorOnAndFlipsSavedValue() throws Exception {
        // init left the default mirror, so the first flip gives 1 and clears the default flag; the
        // written mirror then flips 0 to 1 and 1 to 0.
        assertEquals("1", ConfStore.flipStatus());
        writeMirror("rev=5\nenable_status=0\n");
        assertEquals("1", ConfStore.flipStatus());
        assertEquals("0", ConfStore.flipStatus());
    }

    @Test
    void replaceWhitelistDropsEmptyEntries() {
        ConfStore.replaceWhitelist(new java.util.LinkedHashSet<>(List.of("com.a", " ", "", "com.b")));
        assertTrue(ConfStore.readMirror().contains("\nwhitelist=com.a,com.b\n"), ConfStore.readMirror());
    }

    @Test
    void migrationAdoptsOnlyAHigherRootRev() throws Exception {
        ConfStore.update("whitelist", "com.user");
        long saved = ConfStore.revOf(ConfStore.readMirror());
        // A root copy one rev below the user's save is ignored; one a rev above is adopted
        // verbatim.
        writeRootCopy("rev=" + (saved - 1) + "\nwhitelist=com.old\n");
        ConfStore.migrateIfNeededAsync();
        awaitMigration();
        assertTrue(ConfStore.readMirror().contains("whitelist=com.user"), ConfStore.readMirror());

        String newer = "rev=" + (saved + 1) + "\nwhitelist=com.root\n";
        writeRootCopy(newer);
        ConfStore.migrateIfNeededAsync();
        awaitMigration();
        assertEquals(newer, ConfStore.readMirror());
    }

    @Test
    void ensureMirrorWithoutMirrorTakesRootCopyOrDefault() throws Exception {
        File mirror = new File(dir, "antiburn.conf");
        mirror.delete();
        writeRootCopy("rev=9\nenable_status=0\n");
        ConfStore.ensureMirror();
        // Taken from the root copy byte for byte, with no new rev stamped.
        assertEquals("rev=9\nenable_status=0\n", ConfStore.readMirror());

        mirror.delete();
        rootCopy.delete();
        ConfStore.ensureMirror();
        assertEquals(ConfStore.DEFAULT_CONF, ConfStore.readMirror());
        // With neither copy present, the default is written and marked as default, so flipping
        // gives 1.
        assertEquals("1", ConfStore.flipStatus());
    }
}
