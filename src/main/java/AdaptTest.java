/**
 * 适配测试：A 组复现 v2.0 现有实现的行为，B 组验证 v3 参考引擎，C 组验证 Detector 证据打分。
 */
public class AdaptTest {

    /**
     * Shared tallies for every group in one run; each check call bumps exactly one of them, and
     * main prints both plus their sum as the total.
     */
    static int pass = 0, fail = 0;
    /**
     * One "id name :: evidence" entry per failed check, kept in run order so main can list the
     * failures again after the summary line.
     */
    static final java.util.List<String> fails = new java.util.ArrayList<>();
    /**
     * Pipe-separated record of every check in run order, in the form "PASS|id|name|evidence" or
     * "FAIL|id|name|evidence"; this record is kept whatever the outcome.
     */
    static final java.util.List<String> rows = new java.util.ArrayList<>();

    /**
     * Records one assertion: ok chooses which counter rises and whether a failure entry is added,
     * and the console line is printed for both outcomes. The evidence string is built by the
     * caller before the call, so it must not dereference anything the check itself is testing.
     */
    static void check(String id, String name, boolean ok, String evidence) {
        if (ok) { pass++; rows.add("PASS|" + id + "|" + name + "|" + evidence); }
        else { fail++; fails.add(id + " " + name + " :: " + evidence); rows.add("FAIL|" + id + "|" + name + "|" + evidence); }
        System.out.println((ok ? "[PASS] " : "[FAIL] ") + id + "  " + name + "  ::  " + evidence);
    }

    /**
     * Gathers the cls value of every node reachable through children, starting at root. The result
     * is a HashSet, so repeated classes collapse to one entry and the walk order is lost.
     */
    static java.util.Set<String> classes(V root) {
        java.util.Set<String> s = new java.util.HashSet<>();
        java.util.Deque<V> st = new java.util.ArrayDeque<>();
        st.push(root);
        // Iterative depth-first walk on an explicit stack, so a deep tree cannot overflow the call
        // stack. Each node is visited once, provided no node is reachable twice through children.
        while (!st.isEmpty()) { V v = st.pop(); s.add(v.cls); for (V c : v.children) st.push(c); }
        return s;
    }

    /**
     * Same walk as classes, but collects id values; this set and the class set are the tree
     * evidence handed to V3Engine.detect in group C.
     */
    static java.util.Set<String> ids(V root) {
        java.util.Set<String> s = new java.util.HashSet<>();
        java.util.Deque<V> st = new java.util.ArrayDeque<>();
        st.push(root);
        // Nodes whose id is null are skipped but still expanded, so ids below an unnamed container
        // are still collected.
        while (!st.isEmpty()) { V v = st.pop(); if (v.id != null) s.add(v.id); for (V c : v.children) st.push(c); }
        return s;
    }

    /**
     * Returns the first node whose cls contains simpleSub as a plain substring, or null if none
     * does. Because of substring matching, "Clock" also matches a class such as "VivoClockView",
     * so a short key can pick a node other than the one intended.
     */
    static V byClass(V root, String simpleSub) {
        java.util.Deque<V> st = new java.util.ArrayDeque<>();
        st.push(root);
        // Children are pushed in list order, so the last child is popped first. In B-07 the root
        // holds [Capsule, contents]; contents is popped first and its inner Capsule is returned
        // before the root's direct Capsule is reached.
        while (!st.isEmpty()) { V v = st.pop(); if (v.cls.contains(simpleSub)) return v; for (V c : v.children) st.push(c); }
        return null;
    }

    /**
     * Lookup by id is delegated to the tree's own findViewById, unlike byClass, which walks the
     * tree here.
     */
    static V byId(V root, String id) {
        return root.findViewById(id);
    }

    static void reset() { }

    // ===================== A 组：v2.0 现有实现=====================

    static void groupA() {
        System.out.println("\n===== A 组：v2.0 现有实现（复现计划 §1 的断言）=====");

        // A-01 HyperOS 4：图标隐藏成功、通知区保留
        {
            // Each case builds a fresh fixture and engine, so no alpha or engine state carries
            // over between cases.
            TreeFixtures.Sample s = TreeFixtures.hyperos4();
            V2Engine e = new V2Engine();
            // The tree is passed through attachSequence before any engine callback, so the engine
            // sees a tree that has already gone through that step.
            s.root.attachSequence(new int[]{0});
            e.onStatusBarWindowAttach(s.root, true);
            e.applyHide();
            V left = byId(s.root, "status_bar_left_side");
            V notify = byId(s.root, "notification_icon_area");
            // The check passes only if the left side is fully hidden and the notification area
            // fully kept. The anchor is added to the evidence only so the log shows what the
            // engine bound to.
            check("A-01", "HyperOS 4 基线：图标隐藏、通知区保留",
                    left.effAlpha() == 0f && notify.effAlpha() == 1f,
                    "left=" + left.effAlpha() + " notify=" + notify.effAlpha()
                            + " anchor=" + (e.statusView == null ? "null" : e.statusView.id));
        }

        // A-02 ColorOS 15：误伤流体云胶囊
        {
            TreeFixtures.Sample s = TreeFixtures.coloros15();
            V2Engine e = new V2Engine();
            s.root.attachSequence(new int[]{0});
            e.onStatusBarWindowAttach(s.root, false);
            // Besides the window-attach call, the root and each direct child are reported through
            // onViewAttach, one by one. Deeper descendants are not reported here.
            e.onViewAttach(s.root);
            for (V c : s.root.children) e.onViewAttach(c);
            e.applyHide();
            V cap = byClass(s.root, "FluidCloudCapsuleView");
            V clock = byClass(s.root, "Clock");
            // Here a hidden capsule counts as a PASS, because this case asserts the behaviour of
            // the v2.0 engine rather than the behaviour wanted from v3.
            boolean killed = cap != null && cap.effAlpha() == 0f;
            check("A-02", "ColorOS 15：流体云胶囊被误伤（计划 §1 断言 2）",
                    killed,
                    "capsule.effAlpha=" + (cap == null ? "n/a" : cap.effAlpha())
                            + " clock=" + (clock == null ? "n/a" : clock.effAlpha())
                            + " anchor=" + (e.statusView == null ? "null" : e.statusView.id));
        }

        // A-03 OriginOS 5：原子岛+时钟被灭、整窗透明
        {
            TreeFixtures.Sample s = TreeFixtures.originos5();
            V2Engine e = new V2Engine();
            s.root.attachSequence(new int[]{0});
            e.onStatusBarWindowAttach(s.root, false);
            e.onViewAttach(s.root);
            for (V c : s.root.children) e.onViewAttach(c);
            e.applyHide();
            V island = byClass(s.root, "AtomicIslandView");
            V clock = byClass(s.root, "VivoClockView");
            check("A-03", "OriginOS 5：原子岛与时钟一起被灭（整窗透明）",
                    island != null && island.effAlpha() == 0f && clock.effAlpha() == 0f,
                    "island=" + (island == null ? "n/a" : island.effAlpha())
                            + " clock=" + clock.effAlpha()
                            + " notifyArea=" + (e.notifyArea == null ? "null" : e.notifyArea.id)
                            + " anchor=" + (e.statusView == null ? "null" : e.statusView.id));
        }

        // A-04 MagicOS 11：图标容器重建后 2.0 不再生效
        {
            TreeFixtures.Sample s = TreeFixtures.magicOs11();
            V2Engine e = new V2Engine();
            // A one-element array shared by all attachSequence calls in this case, so whatever
            // attachSequence writes into it carries over from the first tree to the rebuilt one.
            int[] att = new int[]{0};
            s.root.attachSequence(att);
            e.onStatusBarWindowAttach(s.root, true);
            e.applyHide();
            V oldLeft = byId(s.root, "status_bar_left_side");
            // The old tree's alpha is read before the rebuild, because clearing status_bar's
            // children below detaches that subtree from the root.
            float oldAlpha = oldLeft.effAlpha(); // 旧树应被隐藏
            // 重建点：移除旧 contents，挂一棵新的（含胶囊）
            V contents = new V("android.widget.LinearLayout", "status_bar_contents");
            // The new left side reuses the old id, so byId on the new contents finds only the
            // fresh node, not the one still held by the engine.
            V left = new V("android.widget.LinearLayout", "status_bar_left_side");
            left.add(new V("com.hihonor.systemui.statusbar.capsule.MagicCapsuleView"));
            contents.add(left);
            V sb = byId(s.root, "status_bar");
            sb.children.clear();
            sb.add(contents);
            contents.attachSequence(att);
            // Only nodes returned by this second attachSequence call on the new subtree are
            // reported to the engine; the window-attach callback is not repeated.
            for (V v : contents.attachSequence(att)) e.onViewAttach(v);
            e.applyHide();
            V newLeft = byId(contents, "status_bar_left_side");
            float newAlpha = newLeft.effAlpha(); // 新树回到 1 = 失效
            // PASS means the old subtree was hidden and the new one was not; the evidence prints
            // the path statusView still holds.
            check("A-04", "MagicOS 11：图标容器重建后不再生效（无重绑）",
                    oldAlpha == 0f && newAlpha == 1f,
                    "旧子树=" + oldAlpha + " 新子树=" + newAlpha
                            + " statusView仍指向=" + (e.statusView == null ? "null" : e.statusView.path()));
        }

        // A-05 手势模式：2.0 导航 handle 被整体透明
        {
            TreeFixtures.Sample s = TreeFixtures.originos5();
            V2Engine e = new V2Engine();
            // Navigation hiding is turned on explicitly; this engine leaves it off unless
            // enableNav is set.
            e.enableNav = true;
            s.root.attachSequence(new int[]{0});
            e.onViewAttach(s.navRoot);
            e.applyHide();
            // Both conditions must hold: if the fixture's navMode is not "gesture", the case fails
            // no matter what alpha the handle ends up with.
            boolean killed = "gesture".equals(TreeFixtures.navMode) && s.navRoot.effAlpha() == 0f;
            check("A-05", "手势模式：导航 handle 被整体透明（无模式判断）",
                    killed,
                    "navMode=" + TreeFixtures.navMode + " handle.effAlpha=" + s.navRoot.effAlpha());
        }

        // A-06 isStatusBarWindow 注释承诺 vs 代码行为（对叶子节点也返回 true）
        {
            V2Engine e = new V2Engine();
            V anyLeaf = new V("com.android.systemui.statusbar.StatusBarIconView");
            V windowRoot = new V("com.android.systemui.statusbar.window.StatusBarWindowView");
            // Two bare nodes with no parent or children are enough here, since the check only
            // compares what isStatusBarWindow returns for a leaf class and for a window-root
            // class.
            boolean leafTrue = e.isStatusBarWindow(anyLeaf);
            boolean rootTrue = e.isStatusBarWindow(windowRoot);
            check("A-06", "isStatusBarWindow 对叶子节点也返回 true（注释声称只认窗口根）",
                    leafTrue && rootTrue,
                    "StatusBarIconView -> " + leafTrue + ", StatusBarWindowView -> " + rootTrue);
        }

        // A-07 2.0 古诗模式：整窗透明 + 通知区也被灭（设计取舍）
        {
            TreeFixtures.Sample s = TreeFixtures.hyperos4();
            V2Engine e = new V2Engine();
            // enablePoem is set before the attach callback and before applyHide, so both calls run
            // with it on.
            e.enablePoem = true;
            s.root.attachSequence(new int[]{0});
            e.onStatusBarWindowAttach(s.root, true);
            e.applyHide();
            V notify = byId(s.root, "notification_icon_area");
            check("A-07", "古诗模式整窗透明，通知区同时不可见（设计取舍）",
                    notify.effAlpha() == 0f,
                    "notify.effAlpha=" + notify.effAlpha() + "（有通知也看不见）");
        }
    }

    // ===================== B 组：v3.0 参考引擎 =====================

    static V3Engine.Profile pick(java.util.List<V3Engine.Profile> all, String id) {
        // Linear search returning the first profile with a matching id; a missing id throws
        // IllegalArgumentException carrying that id, which ends the run from main before the
        // summary is printed.
        for (V3Engine.Profile p : all) if (p.id.equals(id)) return p;
        throw new IllegalArgumentException(id);
    }

    static void groupB() {
        System.out.println("\n===== B 组：v3 参考引擎（计划 §3/§5/§6）=====");
        // The profile list is loaded once and shared by every B case; each case picks its own
        // profile by id.
        java.util.List<V3Engine.Profile> profiles = V3Engine.builtinProfiles();

        // B-01 ColorOS 15：胶囊保护
        {
            TreeFixtures.Sample s = TreeFixtures.coloros15();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "coloros-14-17");
            s.root.attachSequence(new int[]{0});
            // apply receives the status tree, the nav root and a nav mode string together, so one
            // call covers both bars.
            V3Engine.Result r = e.apply(s.root, s.navRoot, TreeFixtures.navMode);
            V cap = byClass(s.root, "FluidCloudCapsuleView");
            V clock = byClass(s.root, "Clock");
            // The case needs four things at once: overall success, guardIntact, the capsule left
            // at 1 and the clock at 0. The evidence adds the number of hidden subtrees.
            check("B-01", "ColorOS 15：胶囊保留、时钟隐藏（guard 下沉）",
                    r.ok() && r.guardIntact
                            && cap.effAlpha() == 1f && clock.effAlpha() == 0f,
                    r + " capsule=" + cap.effAlpha() + " clock=" + clock.effAlpha()
                            + " hidden=" + r.hiddenSubtrees);
        }

        // B-02 OriginOS 5：原子岛保护
        {
            TreeFixtures.Sample s = TreeFixtures.originos5();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "originos-4-7");
            s.root.attachSequence(new int[]{0});
            V3Engine.Result r = e.apply(s.root, s.navRoot, TreeFixtures.navMode);
            V island = byClass(s.root, "AtomicIslandView");
            V clock = byClass(s.root, "VivoClockView");
            check("B-02", "OriginOS 5：原子岛保留、时钟隐藏",
                    r.ok() && r.guardIntact
                            && island.effAlpha() == 1f && clock.effAlpha() == 0f,
                    r + " island=" + island.effAlpha() + " clock=" + clock.effAlpha());
        }

        // B-03 MagicOS 11：容器重建后重绑恢复生效
        {
            TreeFixtures.Sample s = TreeFixtures.magicOs11();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "magicos-8-11");
            s.root.attachSequence(new int[]{0});
            e.apply(s.root, s.navRoot, TreeFixtures.navMode);
            // 容器重建
            V contents = new V("android.widget.LinearLayout", "status_bar_contents");
            V left = new V("android.widget.LinearLayout", "status_bar_left_side");
            // The rebuilt left side carries both a clock and a capsule, so the rebind must hide
            // one and keep the other.
            left.add(new V("com.android.systemui.statusbar.policy.Clock"),
                    new V("com.hihonor.systemui.statusbar.capsule.MagicCapsuleView"));
            contents.add(left);
            V sb = byId(s.root, "status_bar");
            sb.children.clear();
            sb.add(contents);
            // rebind runs on the same engine after the tree changed, so its counters and anchor
            // carry on from the first apply.
            V3Engine.Result r = e.rebind(s.root, s.navRoot, TreeFixtures.navMode);
            V cap = byClass(s.root, "MagicCapsuleView");
            // rebinds must be exactly 1, and the anchor must be the new contents object itself,
            // since == compares identity, not id.
            check("B-03", "MagicOS 11：容器重建后重绑成功，胶囊仍受保护",
                    r.ok() && r.guardIntact && cap.effAlpha() == 1f
                            && e.rebinds == 1 && e.anchor == contents,
                    r + " capsule=" + cap.effAlpha() + " rebinds=" + e.rebinds
                            + " anchor=" + (e.anchor == null ? "null" : e.anchor.id));
        }

        // B-04 手势模式：导航 handle 不被透明
        {
            TreeFixtures.Sample s = TreeFixtures.originos5();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "originos-4-7");
            s.root.attachSequence(new int[]{0});
            // The mode is passed as the literal "gesture" rather than the fixture's navMode, so
            // this case does not depend on the fixture's setting.
            V3Engine.Result r = e.apply(s.root, s.navRoot, "gesture");
            // onlyInMode 的 nav 应保持可见（effAlpha = 1）
            check("B-04", "手势模式：导航 handle 不被透明（onlyInMode 生效）",
                    s.navRoot.effAlpha() == 1f && r.ok(),
                    "handle.effAlpha=" + s.navRoot.effAlpha() + " mode=gesture");
        }

        // B-05 三键模式：导航栏正常透明
        {
            TreeFixtures.Sample s = TreeFixtures.coloros15();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "coloros-14-17");
            s.root.attachSequence(new int[]{0});
            e.apply(s.root, s.navRoot, "three_button");
            check("B-05", "三键模式：导航栏正常透明",
                    s.navRoot.effAlpha() == 0f,
                    "nav.effAlpha=" + s.navRoot.effAlpha());
        }

        // B-06 锚点全不命中 → NO_ANCHOR
        {
            TreeFixtures.Sample s = TreeFixtures.aosp16();
            // All of the root's children are replaced by one node with an unknown id, and
            // attachSequence is not called, so apply sees a tree with no known anchor id.
            s.root.children.clear();
            s.root.add(new V("android.widget.FrameLayout", "unknown_root"));
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "generic-aosp");
            V3Engine.Result r = e.apply(s.root, s.navRoot, "three_button");
            check("B-06", "锚点全不命中 → NO_ANCHOR（可解释失败）",
                    r.reason == V3Engine.Reason.NO_ANCHOR, r.toString());
        }

        // B-07 guard：容器唯一子节点即胶囊 → GUARD_BLOCKED，整条不隐藏
        {
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "generic-aosp");
            V root = new V("android.widget.FrameLayout", "status_bar")
                    .add(new V("com.x.Capsule")); // 无 contents 罩住胶囊
            V contents = new V("android.widget.FrameLayout", "status_bar_contents")
                    .add(new V("com.x.Capsule"));
            root.add(contents);
            // A null nav root is passed, so this case only looks at the status side of apply.
            V3Engine.Result r = e.apply(root, null, "three_button");
            // Besides GUARD_BLOCKED, zero hidden subtrees is required, and byClass, which reaches
            // the inner capsule first, must still read 1.
            check("B-07", "容器唯一子节点即胶囊 → GUARD_BLOCKED，整条不隐藏",
                    r.reason == V3Engine.Reason.GUARD_BLOCKED && r.hiddenSubtrees == 0
                            && byClass(root, "Capsule").effAlpha() == 1f,
                    r.toString() + " capsule=" + byClass(root, "Capsule").effAlpha());
        }

        // B-08 alpha 重置 → 重新打标（复刻自愈事件）
        {
            TreeFixtures.Sample s = TreeFixtures.hyperos4();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "hyperos-4");
            s.root.attachSequence(new int[]{0});
            e.apply(s.root, s.navRoot, "three_button");
            V left = byId(s.root, "status_bar_left_side");
            // The raw alpha field is set on the node directly, bypassing the engine; the check
            // below reads that field, not effAlpha.
            left.alpha = 1f; // 模拟 ROM 自愈
            // tick re-examines the already-bound tree; a single reset must raise resets to exactly
            // 1 and bring alpha back to 0.
            e.tick(s.root, s.navRoot, "three_button");
            check("B-08", "alpha 被系统重置 → 检测到 RESET_BY_ROM 并恢复",
                    e.resets == 1 && left.alpha == 0f,
                    "resets=" + e.resets + " left.alpha=" + left.alpha);
        }

        // B-09 连续重置 3 次 → degraded
        {
            TreeFixtures.Sample s = TreeFixtures.hyperos4();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "hyperos-4");
            s.root.attachSequence(new int[]{0});
            e.apply(s.root, s.navRoot, "three_button");
            V left = byId(s.root, "status_bar_left_side");
            // Three reset-and-tick rounds on the same engine; resets is only required to reach at
            // least 3.
            for (int i = 0; i < 3; i++) {
                left.alpha = 1f;
                e.tick(s.root, s.navRoot, "three_button");
            }
            // e.last is tested for null before degraded is read, both in the condition and in the
            // evidence, so a missing result fails the check instead of throwing.
            check("B-09", "连续重置 3 次 → 标记 degraded",
                    e.resets >= 3 && e.last != null && e.last.degraded,
                    "resets=" + e.resets + " degraded=" + (e.last != null && e.last.degraded));
        }

        // B-10 AOSP 16：实时活动胶囊不被误伤
        {
            TreeFixtures.Sample s = TreeFixtures.aosp16();
            V3Engine e = new V3Engine();
            e.p = pick(profiles, "generic-aosp");
            s.root.attachSequence(new int[]{0});
            V3Engine.Result r = e.apply(s.root, s.navRoot, "three_button");
            V live = byClass(s.root, "LiveUpdateCapsuleView");
            check("B-10", "AOSP 16 实时活动胶囊不被误伤",
                    r.ok() && r.guardIntact && live.effAlpha() == 1f,
                    r + " live=" + live.effAlpha() + " hidden=" + r.hiddenSubtrees);
        }
    }

    // ===================== C 组：Detector 证据打分=====================

    static void groupC() {
        System.out.println("\n===== C 组：Detector 证据打分（计划 §3.1）=====");
        // The profile list is loaded again on its own, so group C does not depend on anything
        // group B did.
        java.util.List<V3Engine.Profile> all = V3Engine.builtinProfiles();

        // C-01 各品牌样本命中正确家族
        String[][] samples = {
                {"hyperos4", "hyperos-4"},
                {"coloros15", "coloros-14-17"},
                {"originos5", "originos-4-7"},
                {"magicOs11", "magicos-8-11"},
                {"aosp16", "generic-aosp"},
        };
        // The check id is built from the fixture name, giving ids such as "C-hyperos4" rather than
        // a numbered C-0x id.
        for (String[] sp : samples) {
            TreeFixtures.Sample s = sampleByName(sp[0]);
            // The static brand, props and version are read after sampleByName has built the
            // fixture. The tree's class and id sets are built fresh for each sample.
            V3Engine.Detection d = V3Engine.detect(all, TreeFixtures.brand, TreeFixtures.props,
                    classes(s.root), ids(s.root), TreeFixtures.systemUiVersion);
            check("C-" + sp[0], "判定 " + s.name + " → " + sp[1],
                    d.profile.id.equals(sp[1]), "得到 " + d + " 证据=" + d.evidence);
        }

        // C-06 套壳机（BRAND=Xiaomi + oplusrom）→ 以属性为准，不被品牌欺骗
        {
            TreeFixtures.Sample s = TreeFixtures.coloros15();
            java.util.Map<String, String> p = new java.util.LinkedHashMap<>();
            // Only the version property is filled in, while the brand argument names a different
            // maker, so the expected profile can only follow from the property.
            p.put("ro.build.version.oplusrom", "15.0.1");
            V3Engine.Detection d = V3Engine.detect(all, "Xiaomi", p, classes(s.root),
                    ids(s.root), "15");
            check("C-06", "套壳机（BRAND=Xiaomi + oplusrom）以属性为准",
                    d.profile.id.equals("coloros-14-17"), "得到 " + d + " 证据=" + d.evidence);
        }

        // C-07 品牌不在适配集 → generic-aosp 且标 unverified
        {
            TreeFixtures.Sample s = TreeFixtures.aosp16();
            // An empty property map and a brand outside the sample set are passed, so only the
            // tree sets and the version string "16" are left as evidence.
            V3Engine.Detection d = V3Engine.detect(all, "Meizu", new java.util.LinkedHashMap<>(),
                    classes(s.root), ids(s.root), "16");
            check("C-07", "品牌不在适配集（Meizu）→ generic-aosp 且标 unverified",
                    d.profile.id.equals("generic-aosp") && d.unverified,
                    "得到 " + d + " 证据=" + d.evidence);
        }

        // C-10 品牌命中但无版本属性 → 命中家族但标 unverified（不假装已验证）
        {
            TreeFixtures.Sample s = TreeFixtures.hyperos4();
            // An empty version string and no properties are passed, so the brand and the tree are
            // the only evidence left.
            V3Engine.Detection d = V3Engine.detect(all, "Xiaomi", new java.util.LinkedHashMap<>(),
                    classes(s.root), ids(s.root), "");
            check("C-10", "品牌命中但无版本属性 → 命中家族但标 unverified（不假装已验证）",
                    d.profile.id.equals("hyperos-4") && d.unverified,
                    "得到 " + d + " 证据=" + d.evidence);
        }

        // C-08 判定结果附带证据链（可解释）
        {
            TreeFixtures.Sample s = TreeFixtures.coloros15();
            V3Engine.Detection d = V3Engine.detect(all, TreeFixtures.brand, TreeFixtures.props,
                    classes(s.root), ids(s.root), TreeFixtures.systemUiVersion);
            // Evidence entries are matched by their "prop:" and "brand:" prefixes, so this check
            // depends on those exact prefixes.
            boolean hasProp = d.evidence.stream().anyMatch(x -> x.startsWith("prop:"));
            boolean hasBrand = d.evidence.stream().anyMatch(x -> x.startsWith("brand:"));
            check("C-08", "判定结果附带证据链（品牌 + 版本属性）",
                    hasProp && hasBrand, "证据=" + d.evidence);
        }

        // C-09 阈值 7：品牌 + 版本属性过线；品牌 + 通用 id 不过线
        {
            TreeFixtures.hyperos4();
            // 7 分样本：品牌 + 版本属性
            java.util.Map<String, String> p7 = new java.util.LinkedHashMap<>();
            p7.put("ro.mi.os.version.name", "OS4.0");
            // Empty class and id sets and an empty version string are passed, so the score comes
            // only from the brand and the one property; the check expects it to be exactly 7.
            V3Engine.Detection d7 = V3Engine.detect(all, "Xiaomi", p7,
                    new java.util.HashSet<>(), new java.util.HashSet<>(), "");
            // 6 分样本：品牌 + 通用 id，无版本属性
            java.util.Set<String> clsNone = new java.util.HashSet<>();
            java.util.Set<String> idsContents = new java.util.HashSet<>(java.util.Arrays.asList("status_bar_contents"));
            // The second sample drops the property and adds only the status_bar_contents id; it
            // must end up unverified, which the title reads as falling short of 7.
            V3Engine.Detection d6 = V3Engine.detect(all, "Xiaomi", new java.util.LinkedHashMap<>(),
                    clsNone, idsContents, "");
            check("C-09", "阈值 7：7 分命中 HyperOS，6 分落 generic",
                    d7.profile.id.equals("hyperos-4") && d7.score == 7 && d6.unverified,
                    "7分样本=" + d7 + " 6分样本=" + d6);
        }
    }

    /**
     * Maps the names used in the samples table to fixture builders.
     */
    static TreeFixtures.Sample sampleByName(String name) {
        switch (name) {
            case "hyperos4": return TreeFixtures.hyperos4();
            case "coloros15": return TreeFixtures.coloros15();
            case "originos5": return TreeFixtures.originos5();
            case "magicOs11": return TreeFixtures.magicOs11();
            // Any name not listed, including a misspelt one, quietly yields the aosp16 fixture
            // instead of failing.
            default: return TreeFixtures.aosp16();
        }
    }

    /**
     * The groups run in a fixed order and share the static counters. An exception thrown in any
     * group ends the run before the summary is printed.
     */
    public static void main(String[] args) {
        groupA();
        groupB();
        groupC();

        System.out.println("\n================ SUMMARY ================");
        System.out.println("PASS=" + pass + "  FAIL=" + fail + "  TOTAL=" + (pass + fail));
        // Failures are printed again in the order they were recorded, after the totals.
        for (String f : fails) System.out.println("  FAILED: " + f);
    }
}
