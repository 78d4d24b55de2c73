/*
 * Exercises the ConfStore save path against a real private directory: main initialises ConfStore,
 * empties the directory, then runs the cases in order, reading results back through the mirror
 * text and the save-audit.log file. Later cases build on earlier state, so R-06 flips the status
 * R-05 wrote, and update that same configuration; fresh is the only reset and runs
 * before R-01 and before R-05.
 */
import io.github.wumisc.antiburn.ConfStore;

import java.util.HashSet;
import java.util.Set;

/**
 * v2.3 保存链路专项测试：
 *   R-01 两次保存产生递增的 rev
 *   R-02 单键更新不丢其它键（rev 始终只保留一行）
 *   R-03 旧配置（无 rev 行）视为 rev=0
 *   R-04 写入审计含 rev/status/调用方
 *   R-05 无配置时：磁贴 flipStatus 写出 1
 *   R-06 已有开启配置时：flipStatus 写出 0
 *   R-07 白名单保存后只出现一次，含两个包
 *   R-08 ui_style 写入后镜像能读回
 *
 * 私有目录由 conf.test.dir 指定（默认 /tmp/lt/files23）。
 */
public class SaveV23Test {
    static int pass = 0, fail = 0; static String dir;

    /**
     * Passing cases print the detail only when it is non-empty, failing cases always print it, and
     * both update the static totals used for the exit status.
     */
    static void check(String name, String desc, boolean ok, String detail) {
        if (ok) { pass++; System.out.println("  PASS " + name + " " + desc + (detail.isEmpty() ? "" : "  [" + detail + "]")); }
        else { fail++; System.out.println("  FAIL " + name + " " + desc + "  [" + detail + "]"); }
    }

    static void fresh() throws Exception {
        java.nio.file.Path p = java.nio.file.Paths.get(dir);
        // Sorting by descending path depth deletes files before their parent directories;
        // individual delete failures are ignored, and the directory is then recreated empty.
        if (java.nio.file.Files.exists(p)) java.nio.file.Files.walk(p)
            .sorted((a, b) -> b.getNameCount() - a.getNameCount())
            .forEach(x -> { try { java.nio.file.Files.deleteIfExists(x); } catch (Exception e) {} });
        java.nio.file.Files.createDirectories(p);
    }

    static String audit() throws Exception {
        java.nio.file.Path a = java.nio.file.Paths.get(dir, "save-audit.log");
        // A missing audit file reads as an empty string, which makes R-04 fail with the "audit
        // empty" detail.
        return java.nio.file.Files.exists(a) ? new String(java.nio.file.Files.readAllBytes(a), java.nio.charset.StandardCharsets.UTF_8) : "";
    }

    static int countKey(String key) {
        // Returns -1 when there is no mirror, otherwise the number of lines whose trimmed text
        // starts with key=, so a duplicated key gives 2.
        String m = ConfStore.readMirror(); if (m == null) return -1; int n = 0;
        for (String l : m.split("\n")) if (l.trim().startsWith(key + "=")) n++;
        return n;
    }

    static String valueOf(String key) {
        String m = ConfStore.readMirror(); if (m == null) return null;
        for (String l : m.split("\n")) {
            String t = l.trim();
            // Only the first matching line counts and its value is trimmed; a line like "ui_style
            // = x" does not match, because the prefix requires "ui_style=".
            if (t.startsWith(key + "=")) return t.substring(key.length() + 1).trim();
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        dir = System.getProperty("conf.test.dir", "/tmp/lt/files23");
        System.out.println("== 保存链路 v2.3 ==");
        System.out.println("  私有目录: " + dir);
        ConfStore.init(new android.content.Context());
        fresh();

        // R-01 两次保存 rev 递增
        ConfStore.writeEx("enable_status=1\n");
        long r1 = ConfStore.revOf(ConfStore.readMirror());
        // A short pause separates the two saves; R-01 then needs the first rev above zero and the
        // second strictly above the first.
        Thread.sleep(5);
        ConfStore.writeEx("enable_status=1\nenable_navigation=1\n");
        long r2 = ConfStore.revOf(ConfStore.readMirror());
        check("R-01", "两次保存产生递增的 rev", r1 > 0 && r2 > r1, "rev1=" + r1 + " rev2=" + r2);

        // R-02 单键更新不丢其它键 + rev 只保留一行
        ConfStore.writeEx("enable_status=1\nenable_ball=1\n");
        // Changes only enable_status on top of a config that also holds enable_ball, so R-02b can
        // check that enable_ball is still 1.
        ConfStore.updateEx(mapOf("enable_status", "0"));
        check("R-02a", "rev 只保留一行", countKey("rev") == 1, "count=" + countKey("rev"));
        check("R-02b", "改一个键不丢其它键", "1".equals(valueOf("enable_ball")), "ball=" + valueOf("enable_ball"));

        // R-03 旧配置无 rev 行
        long oldrev = ConfStore.revOf("enable_status=1\n");
        check("R-03", "无 rev 的旧配置视为 0", oldrev == 0, "rev=" + oldrev);

        // R-04 审计日志含 rev/status/调用方
        String au = audit();
        boolean audOk = au.contains("WRITE ok rev=") && au.contains("status=") && au.contains("by=");
        // On success the detail shown is the last line of the audit log.
        check("R-04", "审计日志含 rev / status / 调用方", audOk, audOk ? au.trim().split("\n")[au.trim().split("\n").length-1] : "audit empty");

        // R-05 无配置时磁贴直接写出 1
        fresh();
        String nr = ConfStore.flipStatus();
        check("R-05a", "无配置时磁贴返回 1", "1".equals(nr), "next=" + nr);
        check("R-05b", "无配置时磁盘上确实是 1", "1".equals(valueOf("enable_status")), "status=" + valueOf("enable_status"));

        // R-06 已有开启配置时 flip 写出 0
        String nr2 = ConfStore.flipStatus();
        check("R-06", "已有开启配置时磁贴写成 0", "0".equals(nr2), "next=" + nr2);

        // R-07 白名单单键替换（两个包）
        Set<String> wl = new HashSet<>();
        wl.add("com.ss.android.ugc.aweme"); wl.add("com.phoenix.read");
        ConfStore.replaceWhitelist(wl);
        String t = valueOf("whitelist");
        // A ",," substring would mean an empty entry between commas in the saved list.
        boolean wlOk = t != null && t.contains("com.ss.android.ugc.aweme") && t.contains("com.phoenix.read") && !t.contains(",,");
        check("R-07", "白名单唯一且包含两个包", countKey("whitelist") == 1 && wlOk, "wl=" + t);

        // R-08 ui_style 写入后镜像能读回
        ConfStore.updateEx(mapOf("ui_style", "hyperos"));
        check("R-08", "ui_style 写入后能读回", "hyperos".equals(valueOf("ui_style")), "ui_style=" + valueOf("ui_style"));

        System.out.println();
        System.out.println("  结果: " + pass + " 通过 / " + fail + " 失败");
        if (fail > 0) System.exit(1);
    }

    /**
     * Builds a one-entry, insertion-ordered map in the form updateEx takes.
     */
    static java.util.Map<String, String> mapOf(String k, String v) {
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>(); m.put(k, v); return m;
    }
}
