/*
 * The app's config store. The config is a text of key=value lines with one rev= line; the app keeps
 * it as the mirror antiburn.conf in its private directory and pushes each save to the root-side
 * copy through su. Every save stamps a new rev above the clock, the last stamp and the mirror's
 * rev, so a newer save always wins arbitration, even after the clock went back, and appends an
 * audit line to save-audit.log. Shell commands run as su -c <command>; their failures are logged
 * to stderr, not thrown.
 */
package io.github.wumisc.antiburn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConfStore {
    static final String ROOT_DIR = "/data/local/tmp/antiburn";
    static final String ROOT_CONF = ROOT_DIR + "/antiburn.conf";
    static final String EXPORT_LOG = "/storage/emulated/0/Android/Prevent burn-in/antiburn.log";
    static final String DEFAULT_CONF = "rev=0\nenable_status=1\n";
    /** 重启 SystemUI 的两条候选命令，各执行一次 */
    static final String[] RESTART_CMDS = { "pkill -f com.android.systemui", "pkill -f systemui" };

    /**
     * Set by init and null before it, so init must run before any other method here.
     */
    private static File mirror, audit;
    /** 镜像是 init / ensureMirror 写出的默认值，而不是用户保存的配置 */
    private static boolean mirrorIsDefault;
    /**
     * Last rev stamped in this process, starting at 0; it keeps saves increasing when the clock
     * and the mirror's rev are lower.
     */
    private static long lastStampRev;

    /** 私有目录取自 ctx；没有镜像时同步建立默认镜像（rev=0、enable_status=1）。 */
    public static synchronized void init(Context ctx) {
        File dir = ctx.getFilesDir();
        mirror = new File(dir, "antiburn.conf");
        audit = new File(dir, "save-audit.log");
        // True only when the mirror was missing and the default text was written; an existing
        // mirror is never marked default here, whatever it holds.
        mirrorIsDefault = !mirror.exists() && writeMirror(DEFAULT_CONF);
    }

    /** 镜像文本；没有镜像或读不出时为 null。 */
    public static String readMirror() {
        try { return mirror.exists() ? new String(Files.readAllBytes(mirror.toPath()), StandardCharsets.UTF_8) : null; }
        catch (Exception e) { log("read mirror: " + e); return null; }
    }

    /** 第一行 rev= 的值；null、无 rev 行或无法解析都为 0。 */
    public static long revOf(String text) {
        // parse keeps the first rev line with its key and value trimmed, so "x=1\n rev= 42\nrev=7"
        // gives 42.
        String v = parse(text).get("rev");
        try { return v == null ? 0 : Long.parseLong(v); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Replaces the whole config: keys absent from text are dropped, and any rev line in text is
     * ignored because save stamps its own.
     */
    public static boolean writeEx(String text) { return save(text, "writeEx"); }

    public static boolean updateEx(Map<String, String> changes) { return update(changes, "updateEx"); }

    public static boolean update(String key, String value) {
        return update(Collections.singletonMap(key, value), "update");
    }

    /** 磁贴：无配置或只有默认镜像时写出 1，否则写出已保存值的反面。 */
    public static synchronized String flipStatus() {
        String cur = readMirror();
        // No mirror, a default mirror, or an enable_status other than 1 gives 1; so saved 0 gives
        // 1 and saved 1 gives 0.
        String next = cur == null || mirrorIsDefault || !"1".equals(parse(cur).get("enable_status")) ? "1" : "0";
        update(Collections.singletonMap("enable_status", next), "flipStatus");
        return next;
    }

    /** 白名单存为一行 whitelist=a,b，不含空项。 */
    public static boolean replaceWhitelist(Set<String> pkgs) {
        StringBuilder sb = new StringBuilder();
        // Entries are trimmed, null and blank ones are skipped, and commas go only between kept
        // entries, in the set's iteration order: {com.a, " ", com.b} gives com.a,com.b.
        for (String p : pkgs) if (p != null && !p.trim().isEmpty()) sb.append(sb.length() == 0 ? "" : ",").append(p.trim());
        return update(Collections.singletonMap("whitelist", sb.toString()), "replaceWhitelist");
    }

    /** 镜像存在时什么也不做；否则经 su 读 root 侧副本作镜像，读不到则写默认镜像。 */
    public static synchronized void ensureMirror() {
        if (mirror.exists()) return;
        String root = readRootConf();
        // On a failed write the flag is unchanged; a mirror taken from the root copy keeps that
        // copy's rev.
        if (writeMirror(root == null ? DEFAULT_CONF : root)) mirrorIsDefault = root == null;
    }

    /** 后台线程：root 侧副本的 rev 高于镜像时才采用，绝不覆盖用户更新的保存。 */
    public static void migrateIfNeededAsync() {
        Thread t = new Thread(() -> {
            // su runs outside the lock and the mirror is re-read inside it, so a save made
            // meanwhile is part of the comparison, and an equal rev keeps the mirror.
            String root = readRootConf();
            if (root == null) return;
            synchronized (ConfStore.class) {
                if (revOf(root) > revOf(readMirror()) && writeMirror(root)) mirrorIsDefault = false;
            }
        }, "conf-migrate");
        t.setDaemon(true);
        t.start();
    }

    /** 一条 su 命令：汇总日志按时间戳 sort -n 到临时文件，再 mv -f 替换导出文件。 */
    public static void exportLogs() {
        String tmp = EXPORT_LOG + ".tmp";
        String outDir = EXPORT_LOG.substring(0, EXPORT_LOG.lastIndexOf('/'));
        // One shell line: the shell expands the *.log glob, cat errors are dropped, sort -n orders
        // lines by their leading millisecond stamp, and mv runs only if the earlier steps succeed.
        su("mkdir -p \"" + outDir + "\" && cat " + ROOT_DIR + "/*.log \"" + audit + "\" 2>/dev/null | sort -n > \""
                + tmp + "\" && mv -f \"" + tmp + "\" \"" + EXPORT_LOG + "\"");
    }

    public static void restartSystemUi() {
        for (String c : RESTART_CMDS) su(c);
    }

    // ---- 内部 ----

    private static synchronized boolean update(Map<String, String> changes, String by) {
        Map<String, String> conf = parse(readMirror());
        // putAll replaces existing keys in place and appends new ones; the old rev line rides
        // along, but save replaces it.
        conf.putAll(changes);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : conf.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return save(sb.toString(), by);
    }

    /** 盖新 rev（只留一行），写镜像、审计，再经一条 su 推到 root 侧副本。 */
    private static synchronized boolean save(String text, String by) {
        String old = readMirror();
        // Example: clock 1000, lastStampRev 0 and mirror rev 5000 give max(1000, 5001) = 5001; a
        // second save at clock 1001 gives max(1001, 5002) = 5002.
        long rev = Math.max(System.currentTimeMillis(), Math.max(lastStampRev, revOf(old)) + 1);
        // Recorded before the write, so a failed save still raises the floor for the next one.
        lastStampRev = rev;
        Map<String, String> before = parse(old), after = parse(text);
        StringBuilder out = new StringBuilder("rev=" + rev + "\n"), ch = new StringBuilder();
        for (Map.Entry<String, String> e : after.entrySet()) {
            // The fresh rev is already the first line, so any rev in text is skipped to keep
            // exactly one.
            if (e.getKey().equals("rev")) continue;
            out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            // ch lists only new or changed keys, separated by spaces; keys removed from the config
            // are not listed.
            if (!e.getValue().equals(before.get(e.getKey()))) ch.append(ch.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(e.getValue());
        }
        boolean ok = writeMirror(out.toString());
        if (ok) mirrorIsDefault = false;
        String status = after.get("enable_status");
        // Audited even when the write failed; status is blank when the text has no enable_status.
        appendAudit(System.currentTimeMillis() + " WRITE " + (ok ? "ok" : "fail") + " rev=" + rev
                + " status=" + (status == null ? "" : status) + " by=" + by + " ch=" + ch);
        // Pushed only if the mirror write succeeded; the returned value reflects that write alone,
        // not su.
        if (ok) su("mkdir -p " + ROOT_DIR + " && cp -f \"" + mirror + "\" " + ROOT_CONF + " && chmod 644 " + ROOT_CONF);
        return ok;
    }

    /** key=value 行按出现顺序读入；重复键以第一行为准，没有 '=' 的行忽略。 */
    private static Map<String, String> parse(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null) return m;
        for (String l : text.split("\n")) {
            int eq = l.indexOf('=');
            // eq > 0 skips lines without '=' or with an empty key; only the first '=' splits, so
            // values may contain '='.
            if (eq > 0) m.putIfAbsent(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
        }
        return m;
    }

    /** 经 su 读 root 侧副本；读不到或为空时为 null。 */
    private static String readRootConf() {
        String root = su("cat \"" + ROOT_CONF + "\"");
        // A whitespace-only copy counts as absent, so callers fall back to the mirror or the
        // default.
        return root == null || root.trim().isEmpty() ? null : root;
    }

    private static boolean writeMirror(String text) {
        try { Files.write(mirror.toPath(), text.getBytes(StandardCharsets.UTF_8)); return true; }
        catch (Exception e) { log("write mirror: " + e); return false; }
    }

    private static void appendAudit(String line) {
        try { Files.write(audit.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (Exception e) { log("audit: " + e); }
    }

    /** su -c command；返回标准输出，失败时记日志并返回 null。 */
    static String su(String command) {
        try {
            // stderr is discarded, so only stdout needs draining; reading stdout to its end before
            // waitFor keeps the child from blocking on a full pipe.
            Process p = new ProcessBuilder("su", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) { in.transferTo(out); }
            int rc = p.waitFor();
            if (rc != 0) { log("su exit " + rc + ": " + command); return null; }
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("su failed: " + command + " :: " + e);
            return null;
        }
    }

    private static void log(String s) { System.err.println("ConfStore: " + s); }
}
