/**
 * 仲裁逻辑离线验证：用固定的配置快照对比旧/新两种仲裁结果。
 *   旧逻辑只在 provider 与 cache 都为空时才看 direct 配置，因此会停在旧 provider 的 rev。
 *   新逻辑让 direct 配置也按 rev 参与比较，rev 更高时胜出。
 * 不依赖 Android 运行。
 */
public class ArbitrationTest {

    /**
     * Returns the number after the first line whose trimmed text starts with "rev="; null text, no
     * such line, or an unparseable value all give 0, so "rev= 42" yields 42 and "rev=abc" yields
     * 0.
     */
    static long revOf(String text) {
        if (text == null) return 0;
        for (String l : text.split("\n")) {
            String t = l.trim();
            if (t.startsWith("rev=")) {
                try { return Long.parseLong(t.substring(4).trim()); }
                catch (Throwable x) { return 0; }
            }
        }
        return 0;
    }

    /**
     * Channels are tried in the fixed order provider, cache, direct, and whitespace-only text
     * counts as absent; the array holds the source label, its rev as text, and the chosen text.
     */
    static String[] oldArbitration(String provider, String cache, String direct) {
        String best = null, src = null; long br = Long.MIN_VALUE;
        if (provider != null && !provider.trim().isEmpty()) { best = provider; src = "provider"; br = revOf(provider); }
        // A later channel replaces the current pick only on a strictly greater rev, so equal revs
        // keep the earlier channel; in scenario 1 provider and cache tie at 1794395546289 and
        // provider stays.
        if (cache != null && !cache.trim().isEmpty()) { long r = revOf(cache); if (best == null || r > br) { best = cache; br = r; src = "cache"; } }
        // Direct text is consulted only when neither earlier channel was usable, so its higher rev
        // in scenario 1 never counts.
        if (best == null && direct != null && !direct.trim().isEmpty()) { best = direct; src = "conf"; br = revOf(direct); }
        return new String[]{ src, String.valueOf(br), String.valueOf(best) };
    }

    static String[] newArbitration(String provider, String cache, String direct) {
        String best = null, src = null; long br = Long.MIN_VALUE;
        if (provider != null && !provider.trim().isEmpty()) { best = provider; src = "provider"; br = revOf(provider); }
        if (cache != null && !cache.trim().isEmpty()) { long r = revOf(cache); if (best == null || r > br) { best = cache; br = r; src = "cache"; } }
        // Direct now competes like cache: in scenario 1 its rev 1794416312234 beats 1794395546289,
        // so the source becomes conf.
        if (direct != null && !direct.trim().isEmpty()) { long r = revOf(direct); if (best == null || r > br) { best = direct; br = r; src = "conf"; } }
        return new String[]{ src, String.valueOf(br), String.valueOf(best) };
    }

    static int passed = 0, failed = 0;
    /**
     * Records the outcome in the static counters that main prints and uses for its exit status.
     */
    static void check(String name, boolean ok) {
        if (ok) { passed++; System.out.println("PASS  " + name); }
        else { failed++; System.out.println("FAIL  " + name); }
    }

    public static void main(String[] args) {
        // 场景 1：provider 停在旧 rev；direct 已含新键
        String provider = "rev=1794395546289\nenable_status=0\n";
        String cache = "rev=1794395546289\nenable_status=0\n";
        String direct = "rev=1794416312234\nenable_drama_top=1\n";

        // T-01：旧逻辑不看 direct，停在 provider
        String[] oldRes = oldArbitration(provider, cache, direct);
        check("T-01 v2.5 旧逻辑卡在旧 provider rev=1794395546289",
              "provider".equals(oldRes[0]) && Long.parseLong(oldRes[1]) == 1794395546289L);

        // T-02：新逻辑——选中 direct rev=1794416312234
        String[] newRes = newArbitration(provider, cache, direct);
        check("T-02 v2.6 选中 direct src=conf", "conf".equals(newRes[0]));

        // T-03：仲裁后的 rev 推进到 direct 的 rev
        long appliedRev = 1794395546289L;
        long confRev = Long.parseLong(newRes[1]);
        check("T-03 v2.6 rev 推进到 1794416312234", confRev == 1794416312234L);

        // T-04：选中的文本包含新键 enable_drama_top=1
        check("T-04 选中的文本包含新键 enable_drama_top=1", newRes[2].contains("enable_drama_top=1"));

        // T-05：仲裁结果 confRev > appliedRev
        boolean newVersion = confRev > appliedRev;
        check("T-05 newVersion=true（rev > appliedRev）", newVersion);

        // T-06：direct 滞后 provider → 维持 provider
        String[] r6 = newArbitration(provider, cache, "rev=1794395446289\nenable_status=1\n");
        // The lagging direct rev 1794395446289 is below 1794395546289, so the provider pick and
        // its rev survive.
        check("T-06 滞后 direct 不覆盖 provider",
              Long.parseLong(r6[1]) == 1794395546289L);

        // T-07：provider 已经领先 → provider 仍胜出
        String[] r7 = newArbitration(direct, cache, provider);
        // The texts are swapped here: the newer one sits in the provider slot, and the older one
        // in the direct slot only ties the cache rev, so provider wins with 1794416312234.
        check("T-07 provider 领先时保持 provider",
              "provider".equals(r7[0]) && Long.parseLong(r7[1]) == 1794416312234L);

        // T-08：通道全为空 → 文本为 "null"，rev 为 Long.MIN_VALUE
        String[] r8 = newArbitration(null, null, null);
        // With no usable channel the source stays null, the rev stays Long.MIN_VALUE and
        // String.valueOf on the null text gives the string "null".
        check("T-08 全通道为空不抛异常",
              r8[2].equals("null") && Long.parseLong(r8[1]) == Long.MIN_VALUE);

        // T-09：direct 文本不带 rev → direct rev=0 → 不应该误选
        String[] r9 = newArbitration(provider, cache, "enable_status=1\n");
        // revOf returns 0 for text without a rev line, and 0 is not greater than the provider rev,
        // so the pick does not change.
        check("T-09 无 rev 的 direct 不误判为更新",
              Long.parseLong(r9[1]) == 1794395546289L);

        System.out.println();
        System.out.println("结果: " + passed + " passed, " + failed + " failed");
        if (failed > 0) System.exit(1);
    }
}
