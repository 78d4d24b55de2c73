/*
 * Picks a device profile from brand, system-property, class and id evidence, then uses that
 * profile to hide status-bar and navigation-bar nodes by setting their alpha to 0, while leaving
 * guard-matched nodes visible. detect scores the profiles and returns a Detection. The field p
 * must be assigned before apply, because nothing in this class sets it. apply stores its Result in
 * last, and tick replays apply when any node in last.applied has a nonzero alpha again, counting
 * each such reset toward the degraded flag. Outcomes are reported through Result.reason instead of
 * thrown exceptions.
 */
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** V3 核心引擎：兜底链 + guard 豁免 + 越位防护 + ROM 重置检测。零 Android 依赖。 */
public class V3Engine {

    // 1. 档案的纯数据模型
    public static class Profile {
        public String id, family, displayName;
        public String confidence = "unverified";
        public String fallback = "noop";
        public List<String> brand = new ArrayList<>();
        /**
         * Maps a property name to a regex that is searched with find(), so it is unanchored unless
         * the pattern itself starts with ^.
         */
        public Map<String, String> props = new LinkedHashMap<>();
        /**
         * classes and ids only add score in detect, while anchors is the ordered candidate list
         * that resolveAnchor tries first to last.
         */
        public List<String> classes = new ArrayList<>(), ids = new ArrayList<>(), anchors = new ArrayList<>();
        public String hide = "alpha";                      // alpha | poem
        /**
         * Glob patterns matched against the whole class name, where * is the only wildcard.
         */
        public List<String> guardClasses = new ArrayList<>();
        public int watchdogMs = 0;
        /**
         * An empty navOnlyInMode lets apply handle the navigation bar in every mode.
         */
        public List<String> navAnchors = new ArrayList<>(), navOnlyInMode = new ArrayList<>();
        public Profile(String id, String family) { this.id = id; this.family = family; }
    }

    // 2. 检测：分维度打分（阈值 7）。brand/props 为准入门槛（空=放行），
    //    class/id 只叠加分数。
    public static final int THRESHOLD = 7;

    /**
     * evidence lists each scoring step, such as "brand:Xiaomi+3", plus notes added when the result
     * is downgraded to unverified.
     */
    public static class Detection {
        public Profile profile; public int score; public boolean unverified;
        public final List<String> evidence = new ArrayList<>();
        @Override public String toString() { return profile.id + ":" + score + (unverified ? "/unverified" : ""); }
    }

    /**
     * Returns null only when no profile passes admission, which includes an empty profile list.
     * With the built-in list this cannot happen, because generic-aosp has no brand or props and so
     * is always admitted.
     */
    public static Detection detect(List<Profile> profiles, String brand, Map<String, String> props,
                                   Set<String> classes, Set<String> ids, String mode) {
        Detection best = null;
        for (Profile p : profiles) {
            // A profile with any brand or props entry is admitted only if one of them matches
            // below.
            boolean admission = p.brand.isEmpty() && p.props.isEmpty(); // brand/props 全空则直接准入
            int s = 0; List<String> ev = new ArrayList<>();
            // Comparison ignores case, a null brand never matches, and only the first matching
            // brand adds 3.
            for (String b : p.brand) if (brand != null && brand.equalsIgnoreCase(b)) { s += 3; admission = true; ev.add("brand:" + b + "+3"); break; }
            for (Map.Entry<String, String> e : p.props.entrySet()) {
                String v = props.get(e.getKey());
                // Only the first matching property adds 4, so the most a profile can score is
                // 3+4+3+3=13. props must be non-null whenever any profile has props.
                if (v != null && Pattern.compile(e.getValue()).matcher(v).find()) { s += 4; admission = true; ev.add("prop:" + e.getKey() + "+4"); break; }
            }
            if (!admission) continue;                      // 准入失败：class/id 再像也没资格
            for (String c : p.classes) if (classes.contains(c)) { s += 3; ev.add("class:" + c + "+3"); break; }
            for (String i : p.ids) if (ids.contains(i)) { s += 3; ev.add("id:" + i + "+3"); break; }
            // The comparison is strict, so on a tied score the profile earlier in the list wins.
            if (best == null || s > best.score) { best = new Detection(); best.profile = p; best.score = s; best.evidence.addAll(ev); }
        }
        if (best == null) return null;
        // Example: brand "Xiaomi" alone scores 3 for hyperos-4, which is below 7, so the result
        // becomes generic-aosp with the same score and is marked unverified. If generic-aosp is
        // absent, the weak profile is kept and unverified stays false here.
        if (best.score < THRESHOLD) {
            // 分数不足：退回 generic-aosp 并标记 unverified
            Profile generic = null;
            for (Profile p : profiles) if ("generic-aosp".equals(p.id)) generic = p;
            if (generic != null) {
                if (best.profile != generic) { best.profile = generic; best.evidence.add("score<" + THRESHOLD + " → generic-aosp"); }
                best.unverified = true;
            }
        }
        // Without a matching property the result is unverified even at a high score. For example,
        // brand+class+id scores 9 but is still flagged.
        if (best.evidence.stream().noneMatch(e -> e.startsWith("prop:"))) {
            best.unverified = true; best.evidence.add("无版本属性 → 代际未确认");
        }
        return best;
    }

    // 3. 引擎状态
    public Detection det;
    /**
     * Each line is appended and kept; nothing here clears the list.
     */
    public final List<String> log = new ArrayList<>();
    void logLine(String s) { log.add(s); }
    public Profile p;
    public V anchor, notifyArea;
    /**
     * rebinds counts calls to rebind, and resets counts replays made by tick, which reach the
     * degraded threshold at 3.
     */
    public int rebinds = 0, resets = 0;
    public boolean degraded = false;
    public Result last;

    // 4. 兜底链依次 hit
    V resolveAnchor(V root) {
        // The first anchor id that finds a node wins. Every miss before it is logged, which shows
        // how far down the chain the match happened.
        for (String id : p.anchors) {
            V hit = root.findViewById(id);
            if (hit != null) { logLine("anchor hit: " + id + " -> " + hit.path()); return hit; }
            logLine("anchor miss: " + id);
        }
        return null;
    }

    // 5. guard 扫描：按 glob 模式匹配类名
    static String globToRegex(String g) {
        // Example: "*Capsule*" becomes "^.*Capsule.*$", and regex metacharacters such as '.' are
        // escaped so that they match literally.
        StringBuilder r = new StringBuilder("^");
        for (char ch : g.toCharArray()) {
            if (ch == '*') r.append(".*");
            else if ("\\^$.|?+()[]{}".indexOf(ch) >= 0) r.append('\\').append(ch);
            else r.append(ch);
        }
        return r.append('$').toString();
    }

    List<V> scanGuard(V root) {
        // Depth-first walk using a stack that includes the start node itself, so the order of hits
        // is not document order. A node is added at most once even if several patterns match it.
        List<V> hits = new ArrayList<>(); Deque<V> st = new ArrayDeque<>(); st.push(root);
        while (!st.isEmpty()) {
            V v = st.pop();
            for (String g : p.guardClasses)
                if (v.cls.matches(globToRegex(g))) { hits.add(v); break; }
            for (V c : v.children) st.push(c);
        }
        return hits;
    }

    // 6. 越位防护：节点本身是 guard 或包含 guard 子节点 → 不能整体隐藏
    static boolean intersectsGuard(V v, List<V> guards) {
        // True when v is a guard or lies above one, meaning that hiding v would also hide that
        // guard.
        for (V g : guards) if (v == g || v.isAncestorOf(g)) return true;
        return false;
    }

    // 7. 遍历隐藏：跳过 notifyArea；包含 guard 的子树逐层下探，guard 本身保留
    int descend(V node, List<V> guards, List<V> applied) {
        // Hides whole child subtrees that hold no guard, recurses into those that do, and leaves
        // guards and notifyArea untouched. Children already at 0 are counted and recorded too, so
        // a replay keeps watching every hidden node.
        int hid = 0;
        for (V c : node.children) {
            if (c == notifyArea) continue;
            if (intersectsGuard(c, guards)) {
                if (guards.contains(c)) { logLine("guard keep: " + c.cls.substring(c.cls.lastIndexOf('.') + 1)); continue; }
                hid += descend(c, guards, applied);
            } else { c.alpha = 0f; applied.add(c); hid++; }
        }
        return hid;
    }

    // 8. 应用一轮。结果通过 Result.reason 反馈。
    public Result apply(V root, V navRoot, String mode) {
        // last is set before any work, so even an early-return or exception Result becomes what
        // tick inspects next.
        Result r = new Result(); last = r; r.degraded = degraded;
        try {
            V a = resolveAnchor(root);
            if (a == null) { r.reason = Reason.NO_ANCHOR; r.detail = "候选链全部未命中: " + p.anchors; return r; }
            anchor = a; r.anchor = a;
            // Looked up from root on every apply, and left null if the id is not found, in which
            // case no child is skipped.
            notifyArea = root.findViewById("notification_icon_area"); // 越位防护只认它
            List<V> guards = scanGuard(a);
            logLine("guard hits=" + guards.size());
            // In poem mode guards are scanned and logged but not protected, the navigation bar is
            // not processed, and guardIntact stays true.
            if ("poem".equals(p.hide)) { // poem：整个锚点一起隐藏
                a.alpha = 0f; r.applied.add(a); r.hiddenSubtrees = 1; return r;
            }
            r.hiddenSubtrees = descend(a, guards, r.applied);
            // Zero means every child was a guard, held one, or was notifyArea.
            if (r.hiddenSubtrees == 0) { // 一个节点都没隐藏：报告 GUARD_BLOCKED
                r.reason = Reason.GUARD_BLOCKED;
                r.detail = "状态栏容器被 guard 完全覆盖，未做任何隐藏";
            }
            // guardIntact becomes false if any guard has an effective alpha of 0, as reported by
            // effAlpha.
            for (V g : guards) if (g.effAlpha() == 0f) r.guardIntact = false; // guard 实际不可见则标记
            // 导航栏：navOnlyInMode 非空时只在其包含 mode 时处理
            if (!p.navOnlyInMode.isEmpty() && !p.navOnlyInMode.contains(mode)) {
                logLine("nav skipped: mode=" + mode + " not in " + p.navOnlyInMode);
            } else {
                V nav = null;
                // navAnchors are tried in order and the first hit is kept.
                for (String id : p.navAnchors) { nav = navRoot == null ? null : navRoot.findViewById(id); if (nav != null) break; }
                // When no nav anchor matches, the whole navRoot is hidden instead.
                if (nav == null && navRoot != null) nav = navRoot;
                if (nav != null) { nav.alpha = 0f; r.applied.add(nav); }
            }
            return r;
        } catch (Throwable t) {   // 异常隔离：不向外抛出
            r.reason = Reason.EXCEPTION; r.detail = t.toString(); return r;
        }
    }

    /**
     * Depth-first search that returns the first node found whose class name contains
     * "NavigationBar", or null if none does.
     */
    V findNavByClass(V root) { // 类名含 NavigationBar 的节点
        Deque<V> st = new ArrayDeque<>(); st.push(root);
        while (!st.isEmpty()) { V v = st.pop(); if (v.cls.contains("NavigationBar")) return v; for (V c : v.children) st.push(c); }
        return null;
    }

    // 9. 重绑：清空锚点后重新 apply
    public Result rebind(V root, V navRoot, String mode) { rebinds++; anchor = null; logLine("rebind #" + rebinds); return apply(root, navRoot, mode); }

    // 10. ROM 重置兜底：tick 发现上次 applied 中任一节点 alpha 被改回 → 重放；
    //     累计被重置 3 次及以上 → 标 degraded
    public void tick(V root, V navRoot, String mode) {
        // Nothing to watch when no apply has run or the last one hid nothing.
        if (last == null || last.applied.isEmpty()) return;
        boolean reset = false;
        // A single node with a nonzero alpha is enough to trigger a full replay of apply.
        for (V v : last.applied) if (v.alpha != 0f) { reset = true; break; }
        if (!reset) return;
        resets++; logLine("RESET_BY_ROM detected, reapply #" + resets);
        // Once set, degraded is never cleared here, and every later Result copies it at the start
        // of apply.
        if (resets >= 3) { degraded = true; logLine("mark profile degraded"); }
        apply(root, navRoot, mode);
        // last now refers to the Result just produced by the replayed apply, not the one that was
        // checked above.
        last.degraded = degraded;
    }

    // 11. 内置档案
    public static List<Profile> builtinProfiles() {
        // List order matters for ties in detect. generic-aosp is last and has no brand or props,
        // so it is always admitted and serves as the fallback.
        List<Profile> ps = new ArrayList<>();

        Profile h = new Profile("hyperos-4", "hyperos");
        h.displayName = "HyperOS 2–4（小米/Redmi/POCO）";
        h.brand = Arrays.asList("Xiaomi", "Redmi", "POCO");
        h.props.put("ro.mi.os.version.name", "^OS[2-9]");
        h.classes = Arrays.asList("com.android.systemui.statusbar.window.StatusBarWindowView");
        h.ids = Arrays.asList("status_bar_contents");
        h.anchors = Arrays.asList("status_bar_contents", "status_bar_icons", "notification_icon_area", "status_bar");
        h.guardClasses = Arrays.asList("*Capsule*", "*FocusNotification*", "*SuperIsland*");
        h.navAnchors = Arrays.asList("navigation_bar"); h.navOnlyInMode = Arrays.asList("three_button");
        h.confidence = "verified"; ps.add(h);

        Profile c = new Profile("coloros-14-17", "coloros");
        c.displayName = "ColorOS 14–17（OPPO/一加/realme）";
        c.brand = Arrays.asList("OPPO", "OnePlus", "realme", "oplus");
        c.props.put("ro.build.version.oplusrom", "^1[4-7]\\.");
        c.ids = Arrays.asList("status_bar_contents", "status_bar");
        c.anchors = Arrays.asList("status_bar_contents", "notification_icon_area", "status_bar");
        c.guardClasses = Arrays.asList("*Capsule*", "*FluidCloud*", "*LiveAlert*", "*Ongoing*");
        c.navAnchors = Arrays.asList("navigation_bar"); c.navOnlyInMode = Arrays.asList("three_button");
        c.confidence = "community"; ps.add(c);

        Profile o = new Profile("originos-4-7", "originos");
        o.displayName = "OriginOS 4–7（vivo/iQOO）";
        o.brand = Arrays.asList("vivo", "iQOO");
        o.props.put("ro.vivo.os.version", "^[4-9]\\.");
        o.ids = Arrays.asList("status_bar_contents", "status_bar");
        o.anchors = Arrays.asList("status_bar_contents", "status_bar");
        o.guardClasses = Arrays.asList("*AtomicIsland*", "*AtomicNotification*", "*Capsule*");
        o.navAnchors = Arrays.asList("navigation_bar"); o.navOnlyInMode = Arrays.asList("three_button");
        o.confidence = "community"; ps.add(o);

        Profile m = new Profile("magicos-8-11", "magicos");
        m.displayName = "MagicOS 8–11（荣耀）";
        m.brand = Arrays.asList("HONOR");
        m.props.put("ro.build.version.magic", "^([89]|1[01])\\.");
        m.classes = Arrays.asList("com.android.systemui.statusbar.window.StatusBarWindowView");
        m.ids = Arrays.asList("status_bar_contents", "status_bar");
        m.anchors = Arrays.asList("status_bar_contents", "status_bar");
        m.guardClasses = Arrays.asList("*MagicCapsule*", "*Capsule*");
        m.navAnchors = Arrays.asList("navigation_bar"); m.navOnlyInMode = Arrays.asList("three_button");
        m.confidence = "community"; ps.add(m);

        Profile g = new Profile("generic-aosp", "aosp");
        g.displayName = "原生 / 类原生（Pixel、LineageOS、crDroid）";
        g.ids = Arrays.asList("status_bar_contents", "status_bar");
        g.anchors = Arrays.asList("status_bar_contents", "status_bar_icons", "notification_icon_area", "status_bar");
        g.guardClasses = Arrays.asList("*LiveUpdate*", "*Capsule*");
        g.navAnchors = Arrays.asList("navigation_bar"); g.navOnlyInMode = Arrays.asList("three_button");
        g.confidence = "unverified"; ps.add(g);

        return ps;
    }

    // 12. 反馈：每次 apply 产生带 reason 的 Result
    public enum Reason { OK, NO_ANCHOR, NO_CLASS, GUARD_BLOCKED, RESET_BY_ROM, EXCEPTION, MODE_MISMATCH }

    /**
     * hiddenSubtrees is 1 in poem mode, and otherwise the count returned by descend, which
     * excludes the navigation node.
     */
    public static class Result {
        public Reason reason = Reason.OK;
        public String detail = "";
        public int hiddenSubtrees = 0;
        public boolean degraded = false, guardIntact = true;
        public V anchor;
        public final List<V> applied = new ArrayList<>(); // 下次 tick 检测这些节点是否被改回
        public boolean ok() { return reason == Reason.OK; }
        @Override public String toString() { return reason + (detail.isEmpty() ? "" : "(" + detail + ")"); }
    }
}
