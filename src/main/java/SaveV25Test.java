/*
 * Runs scripted checks against ConfStore, reading its mirror file and save-audit.log straight from
 * the test directory, and reading the su stub's journal to see which shell commands were issued.
 * Cases share state and must run in order: T-02 inspects the mirror T-01 produced, T-03 reads the
 * audit line from T-01's update, and T-05b builds on the fresh install that resetStatics and a
 * second init create. Each case that inspects commands first truncates the journal, so only its
 * own commands are seen.
 */
import io.github.wumisc.antiburn.ConfStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * v2.5 专项断言：
 *   T-01 时间回拨后 rev 仍单调递增
 *   T-02 高 rev 配置下改一个键不丢其它键
 *   T-03 WRITE 审计行含 ch= 变更键值
 *   T-04 镜像存在时 ensureMirror 不触发 su
 *   T-05 镜像不存在时 init 同步建立默认镜像；迁移线程不覆盖用户刚保存的 whitelist / hide_duration
 *   T-06 导出日志不含 ">>" 追加，含 "sort -n" 排序与 "mv -f" 替换
 *   T-07 重启 SystemUI 每条 pkill 只执行一次
 */
public class SaveV25Test {
    private static int pass = 0, fail = 0;
    private static File dir;

    /**
     * Both outcomes print the detail and update the static counters that decide the exit status.
     */
    private static void check(String name, String desc, boolean ok, String detail) {
        if (ok) { pass++; System.out.println("  PASS " + name + " " + desc + "  [" + detail + "]"); }
        else { fail++; System.out.println("  FAIL " + name + " " + desc + "  [" + detail + "]"); }
    }

    private static String mirror() throws Exception {
        File m = new File(dir, "antiburn.conf");
        // A missing mirror gives null, which val treats as no value and countKey as a count of
        // zero.
        return m.exists() ? new String(java.nio.file.Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8) : null;
    }
    /**
     * Writes the mirror bytes directly, bypassing ConfStore, so an arbitrary rev can be planted
     * before a save.
     */
    private static void writeMirrorRaw(String text) throws Exception {
        java.nio.file.Files.write(new File(dir, "antiburn.conf").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
    private static String val(String text, String key) {
        if (text == null) return null;
        for (String l : text.split("\n")) { String t = l.trim(); if (t.startsWith(key + "=")) return t.substring(key.length() + 1).trim(); }
        return null;
    }
    /**
     * Counts lines whose trimmed text starts with key=; T-02 expects exactly one rev line.
     */
    private static long countKey(String text, String key) {
        if (text == null) return 0; long n = 0;
        for (String l : text.split("\n")) if (l.trim().startsWith(key + "=")) n++;
        return n;
    }
    /** su 桩记录的 journal，每行一条命令。 */
    private static List<String> suLog() throws Exception {
        File j = new File("/tmp/lt/su.log");
        return j.exists() ? java.nio.file.Files.readAllLines(j.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }
    /** 清空 su 桩 journal，作为下一个用例的起点。 */
    private static void clearSuLog() throws Exception {
        File j = new File("/tmp/lt/su.log");
        java.nio.file.Files.write(j.toPath(), new byte[0]);
    }
    /** 反射重置 ConfStore 的静态状态并删除镜像，模拟全新安装。 */
    private static void resetStatics() throws Exception {
        // Both private static fields are reached through reflection, so if either name is missing
        // getDeclaredField throws and main aborts.
        java.lang.reflect.Field mid = ConfStore.class.getDeclaredField("mirrorIsDefault");
        mid.setAccessible(true); mid.setBoolean(null, false);
        java.lang.reflect.Field fld = ConfStore.class.getDeclaredField("lastStampRev");
        fld.setAccessible(true); fld.setLong(null, 0L);
        File m = new File(dir, "antiburn.conf");
        // 强制清除私有目录下的镜像，模拟"全新安装"初始态
        if (m.exists()) m.delete();
    }

    public static void main(String[] args) throws Exception {
        String tdir = System.getProperty("conf.test.dir", "/tmp/lt/files25");
        dir = new File(tdir); dir.mkdirs();
        ConfStore.init(new android.content.Context());

        System.out.println("== v2.5 专项断言 ==");
        System.out.println("  私有目录: " + dir.getAbsolutePath());

        // ---- T-01 镜像写入一个未来时间戳的 rev，模拟时间回拨
        long stamp = System.currentTimeMillis() + 10000000000L;
        writeMirrorRaw("rev=" + stamp + "\nenable_status=1\nenable_poem=1\nwhitelist=a,b\n");
        ConfStore.update("enable_status", "0");
        String t01m = mirror();
        long revAfter = ConfStore.revOf(t01m);
        check("T-01", "时间回拨后 rev 仍单调递增", revAfter > stamp,
            "old=" + stamp + " new=" + revAfter);

        // ---- T-02 高 rev 配置下改一个键不丢其它键（沿用 T-01 读到的镜像）
        check("T-02", "高 rev 配置下改一个键不丢其它键",
            "1".equals(val(t01m, "enable_poem")) && "a,b".equals(val(t01m, "whitelist"))
                && countKey(t01m, "rev") == 1,
            "poem=" + val(t01m, "enable_poem") + " wl=" + val(t01m, "whitelist"));

        // ---- T-03 WRITE 审计行含 ch= 变更键值
        File aud = new File(dir, "save-audit.log");
        // A missing audit log reads as empty; the detail shows the last line of the trimmed log,
        // or a placeholder when it is empty.
        String t03a = aud.exists() ? new String(java.nio.file.Files.readAllBytes(aud.toPath()), StandardCharsets.UTF_8) : "";
        check("T-03", "WRITE 审计行含 ch= 变更明细",
            t03a.contains("ch=enable_status=0"),
            t03a.trim().isEmpty() ? "(空)" : t03a.trim().split("\n")[t03a.trim().split("\n").length-1]);

        // ---- T-04 镜像存在时 ensureMirror 不触发 su 读取
        clearSuLog();
        ConfStore.ensureMirror();
        boolean catHit = false;
        // Only journal lines containing "cat " count as a su read; any other commands do not fail
        // T-04.
        for (String l : suLog()) if (l.contains("cat ")) { catHit = true; break; }
        check("T-04", "镜像存在时 ensureMirror 不触发 su", !catHit,
            "su 调用 " + suLog().size() + " 条");

        // ---- T-05 删除镜像模拟全新安装后重新 init
        resetStatics();
        ConfStore.init(new android.content.Context());
        // 初始化后镜像应已建立为默认镜像（rev=0、enable_status=1）
        String t05m = mirror();
        check("T-05a", "init 同步建立默认镜像",
            t05m != null && t05m.contains("enable_status=1") && ConfStore.revOf(t05m) == 0,
            "rev=" + ConfStore.revOf(t05m));

        // T-05b 先写入含唯一键值的配置，等待迁移线程结束后断言键值保持
        Map<String, String> mirrorBag = new java.util.LinkedHashMap<>();
        mirrorBag.put("enable_status", "1");
        mirrorBag.put("whitelist", "com.foo,com.bar");
        mirrorBag.put("hide_duration", "77");
        // Saves three keys in one updateEx call; the distinctive whitelist and hide_duration
        // values let T-05b tell them apart from defaults.
        ConfStore.updateEx(mirrorBag);
        mirror();
        clearSuLog();
        ConfStore.migrateIfNeededAsync();
        // Gives the migration thread 400 ms before the mirror is read again; T-05b then requires
        // the two saved values and a positive rev.
        Thread.sleep(400);     // 等待迁移线程完成
        String t05bAfter = mirror();
        String wlAfter = val(t05bAfter, "whitelist");
        String hideAfter = val(t05bAfter, "hide_duration");
        check("T-05b", "迁移线程不覆盖用户刚保存的配置",
            "com.foo,com.bar".equals(wlAfter) && "77".equals(hideAfter) && ConfStore.revOf(t05bAfter) > 0,
            "wl=" + wlAfter + " hide=" + hideAfter);

        // ---- T-06 导出命令结构：时间戳排序 + mv -f 替换，不再 ">>" 追加
        clearSuLog();
        ConfStore.exportLogs();
        // 桩记录的命令按行拼接；导出命令含 ">>" 即仍在追加
        String exportCmd = String.join("\n", suLog());
        check("T-06",
            "导出日志不再重复追加、按时间戳排序",
            exportCmd.contains("sort -n") && exportCmd.contains("mv -f")
                && !exportCmd.contains(">> \"/storage/emulated/0/Android/Prevent burn-in/antiburn.log\""),
            "含 sort=" + exportCmd.contains("sort -n") + " 含 mv=" + exportCmd.contains("mv -f")
                + " 含 >>=" + exportCmd.contains(">> \"/storage/emulated/0/Android/Prevent burn-in/antiburn.log\""));

        // ---- T-07 重启 SystemUI：pkill 命令总数不超过两条候选命令各一次
        clearSuLog();
        ConfStore.restartSystemUi();
        int pkillCount = 0;
        // Counts every journal line mentioning "pkill -f"; T-07 accepts at most two such lines.
        for (String l : suLog()) if (l.contains("pkill -f")) pkillCount++;
        check("T-07", "重启 SystemUI 每条 pkill 只执行一次",
            pkillCount <= 2,
            "pkill 命令数=" + pkillCount + "（两个候选命令各一次）");

        System.out.println();
        System.out.println("  结果: " + pass + " 通过 / " + fail + " 失败");
        // Exiting with status 1 on any failure lets a calling script detect it.
        if (fail > 0) System.exit(1);
    }
}
