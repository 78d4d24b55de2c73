/*
 * Builds five hand-made view trees for comparing two status-bar detection strategies. Each tree
 * comes with the resource ids, system properties and device strings a simulated device would
 * report. Each factory fills a Sample with a status-bar window tree and a separate navigation-bar
 * root, after first overwriting the static resIds, props and string fields. V.getIdentifier reads
 * resIds through resIdOrZero, so id lookups always answer for the most recently built sample.
 * all() runs the five factories in a fixed order, so once it returns, the shared fields hold the
 * last sample's values.
 */
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 5 种 ROM 的 StatusBar 结构样本 (用于 V1/V2 对比实验).
 *   - 每个样本: 名称 + 适配家族 + V 树根 (StatusBarWindow 角色)
 */
public class TreeFixtures {

    /**
     * Mutable holder filled field by field by each factory; root and navRoot are built as separate
     * trees that share no parent.
     */
    public static class Sample {
        public String name;
        public String family;           // 期望命中的适配家族
        public V root;                  // 顶层: StatusBarWindow
        public V navRoot;               // 顶层: NavigationBar
        public boolean hasStatusBarWindowClass;  // V1 是否能识别 (类名判定)
    }

    // ─────────── 1. HyperOS 4 / 三键 ───────────
    public static Sample hyperos4() {
        Sample s = new Sample();
        s.name = "HyperOS 4 / 三键";
        s.family = "hyperos";
        s.hasStatusBarWindowClass = true;

        // Only entries in this set get a non-zero id from getIdentifier, so an id string left out
        // here is skipped by the detection code even when a node in the tree carries it.
        TreeFixtures.resIds = new HashSet<>(Arrays.asList(
                "status_bar_window", "status_bar", "status_bar_contents",
                "status_bar_left_side", "notification_icon_area", "status_bar_right_side"));
        // props is a shared map, so it is cleared before filling; without the clear, keys from a
        // previously built sample would stay mixed in.
        TreeFixtures.props.clear();
        TreeFixtures.props.put("ro.mi.os.version.name", "OS4.0");
        TreeFixtures.props.put("ro.build.version.incremental", "V816.0.1.0");
        TreeFixtures.brand = "Xiaomi"; TreeFixtures.manufacturer = "Xiaomi";
        TreeFixtures.systemUiVersion = "17"; TreeFixtures.navMode = "three_button";

        // 树结构
        V win = new V("com.android.systemui.statusbar.window.StatusBarWindowView", "status_bar_window");
        V sb = new V("com.android.systemui.statusbar.phone.PhoneStatusBarView", "status_bar");
        V contents = new V("android.widget.LinearLayout", "status_bar_contents");
        V left = new V("android.widget.FrameLayout", "status_bar_left_side")
                .add(new V("com.android.systemui.statusbar.policy.Clock"));
        V notify = new V("com.android.systemui.statusbar.notification.icon.NotificationIconAreaView", "notification_icon_area");
        V right = new V("android.widget.LinearLayout", "status_bar_right_side")
                .add(new V("com.android.systemui.statusbar.StatusBarIconView"),
                        new V("com.android.systemui.statusbar.StatusBarIconView"));
        // add sets each child's parent, which effAlpha, depth and path walk upward; argument order
        // becomes child order, and here notify is a direct child of contents whose class contains
        // Notification, so the class-name scan in findNotifyArea picks it.
        contents.add(left, notify, right);
        sb.add(contents);
        // 焦点通知栏 - 注意它不在 StatusBar id 内, 是 sibling
        V focus = new V("com.android.systemui.statusbar.focus.FocusNotificationView");
        // Because focus hangs off win rather than contents, a status container resolved to
        // status_bar_contents does not include it, so fading that container leaves focus
        // untouched.
        win.add(sb, focus);
        s.root = win;

        // The id would satisfy isNavView's id branch, but the class name already contains
        // NavigationBar, which matches first.
        V navBar = new V("com.android.systemui.navigationbar.NavigationBarView", "navigation_bar");
        navBar.add(new V("android.widget.ImageView"),
                new V("android.widget.ImageView"),
                new V("android.widget.ImageView"));
        s.navRoot = navBar;
        return s;
    }

    // ─────────── 2. ColorOS 15 / 三键 ───────────
    public static Sample coloros15() {
        Sample s = new Sample();
        s.name = "ColorOS 15 / 三键";
        s.family = "coloros";
        s.hasStatusBarWindowClass = false;     // 关键: V1 在 OPLUS 上拿不到 StatusBarWindowView

        // status_bar_window is not registered here, while status_bar_contents is, so
        // findStatusBarView can still resolve the contents node.
        TreeFixtures.resIds = new HashSet<>(Arrays.asList(
                "status_bar", "status_bar_contents", "status_bar_left_side",
                "notification_icon_area", "status_bar_right_side"));
        TreeFixtures.props.clear();
        TreeFixtures.props.put("ro.build.version.oplusrom", "15.0.1");
        TreeFixtures.brand = "OPPO"; TreeFixtures.manufacturer = "OPPO";
        TreeFixtures.systemUiVersion = "15"; TreeFixtures.navMode = "three_button";

        // OplusStatusBarWindowView 是顶层 (无标准 StatusBarWindowView 祖先)
        V win = new V("com.oplus.systemui.statusbar.phone.OplusStatusBarWindowView");
        V statusbar = new V("com.oplus.systemui.statusbar.phone.OplusStatusBarView", "status_bar");
        V contents = new V("android.widget.FrameLayout", "status_bar_contents");
        V left = new V("android.widget.LinearLayout", "status_bar_left_side")
                .add(new V("com.android.systemui.statusbar.policy.Clock"),
                     new V("com.oplus.systemui.statusbar.fluid.FluidCloudCapsuleView"));
        // This wrapper's class name lacks Notification, so the class scan of contents' children
        // misses it; the id fallback in findNotifyArea then returns this wrapper rather than its
        // inner child.
        V notify = new V("android.widget.FrameLayout", "notification_icon_area")
                .add(new V("com.android.systemui.statusbar.notification.icon.NotificationIconAreaView"));
        V right = new V("android.widget.LinearLayout", "status_bar_right_side")
                .add(new V("com.android.systemui.statusbar.StatusBarIconView"));
        contents.add(left, notify, right);
        statusbar.add(contents);
        win.add(statusbar);
        s.root = win;

        // Navigation root with no id and no children; detection can match it only by class name.
        V navBar = new V("com.oplus.systemui.navigationbar.OplusNavigationBarView");
        s.navRoot = navBar;
        return s;
    }

    // ─────────── 3. OriginOS 5 / 手势 ───────────
    public static Sample originos5() {
        Sample s = new Sample();
        s.name = "OriginOS 5 / 手势";
        s.family = "originos";
        s.hasStatusBarWindowClass = false;

        // Neither notification_icon_area nor status_bar_right_side is registered, so
        // findStatusBarView still resolves status_bar_contents but findNotifyArea finds no area
        // and hiding fades the whole container.
        TreeFixtures.resIds = new HashSet<>(Arrays.asList(
                "status_bar", "status_bar_contents", "status_bar_left_side",
                "status_bar_center"));      // 注意: status_bar_right_side 在 originos 不存在
        TreeFixtures.props.clear();
        TreeFixtures.props.put("ro.vivo.os.version", "5.0");
        TreeFixtures.brand = "vivo"; TreeFixtures.manufacturer = "vivo";
        TreeFixtures.systemUiVersion = "15"; TreeFixtures.navMode = "gesture";

        V win = new V("com.vivo.systemui.statusbar.VivoStatusBarWindow");
        V sb = new V("com.vivo.systemui.statusbar.VivoStatusBar", "status_bar");
        V contents = new V("android.widget.LinearLayout", "status_bar_contents");
        V left = new V("android.widget.FrameLayout", "status_bar_left_side")
                .add(new V("com.vivo.systemui.statusbar.clock.VivoClockView"));  // id=null!
        V center = new V("android.widget.FrameLayout", "status_bar_center")
                .add(new V("com.vivo.systemui.atomic.AtomicIslandView"));         // id=null!
        // contents has only two children here, left and center, neither with Notification in its
        // class name.
        contents.add(left, center);
        sb.add(contents);
        win.add(sb);
        s.root = win;

        V navBar = new V("com.android.systemui.navigationbar.NavigationBarView", "navigation_bar");
        s.navRoot = navBar;
        return s;
    }

    // ─────────── 4. MagicOS 11 / 三键 ───────────
    public static Sample magicOs11() {
        Sample s = new Sample();
        s.name = "MagicOS 11 / 三键";
        s.family = "magicos";
        s.hasStatusBarWindowClass = true;

        // No status_bar_right_side id is registered, matching the tree from magicTree, which has
        // no right-side node.
        TreeFixtures.resIds = new HashSet<>(Arrays.asList(
                "status_bar_window", "status_bar", "status_bar_contents",
                "status_bar_left_side", "notification_icon_area"));
        TreeFixtures.props.clear();
        TreeFixtures.props.put("ro.build.version.magic", "11.0");
        TreeFixtures.brand = "HONOR"; TreeFixtures.manufacturer = "HONOR";
        TreeFixtures.systemUiVersion = "15"; TreeFixtures.navMode = "three_button";

        // magicTree does not touch the shared fields, so the ids set just above stay in effect
        // when this tree is queried.
        V win = magicTree();
        s.root = win;
        V navBar = new V("com.android.systemui.navigationbar.NavigationBarView", "navigation_bar");
        s.navRoot = navBar;
        return s;
    }

    // MagicOS 树
    public static V magicTree() {
        // Builds a fresh tree on each call, so two calls give two independent trees with no shared
        // nodes.
        V win = new V("com.android.systemui.statusbar.window.StatusBarWindowView", "status_bar_window");
        V statusbar = new V("com.android.systemui.statusbar.phone.PhoneStatusBarView", "status_bar");
        V contents = new V("android.widget.LinearLayout", "status_bar_contents");
        V leftContainer = new V("android.widget.LinearLayout", "status_bar_left_side")
                .add(new V("com.hihonor.systemui.statusbar.capsule.MagicCapsuleView"));
        // The id wrapper is a LinearLayout, so, as in the second sample, it is found by id rather
        // than by class name.
        V notify = new V("android.widget.LinearLayout", "notification_icon_area")
                .add(new V("com.android.systemui.statusbar.notification.icon.NotificationIconAreaView"));
        contents.add(leftContainer, notify);
        statusbar.add(contents);
        win.add(statusbar);
        return win;
    }

    // ─────────── 5. AOSP 16 / 三键 (标准) ───────────
    public static Sample aosp16() {
        Sample s = new Sample();
        s.name = "AOSP 16 / 三键";
        s.family = "aosp";
        s.hasStatusBarWindowClass = true;

        TreeFixtures.resIds = new HashSet<>(Arrays.asList(
                "status_bar_window", "status_bar", "status_bar_contents",
                "status_bar_left_side", "notification_icon_area", "status_bar_right_side"));
        TreeFixtures.props.clear();
        TreeFixtures.props.put("ro.build.version.sdk", "36");
        TreeFixtures.brand = "google"; TreeFixtures.manufacturer = "Google";
        TreeFixtures.systemUiVersion = "16"; TreeFixtures.navMode = "three_button";

        V win = new V("com.android.systemui.statusbar.window.StatusBarWindowView", "status_bar_window");
        V sb = new V("com.android.systemui.statusbar.phone.PhoneStatusBarView", "status_bar");
        V contents = new V("android.widget.LinearLayout", "status_bar_contents");
        V left = new V("android.widget.FrameLayout", "status_bar_left_side")
                .add(new V("com.android.systemui.statusbar.policy.Clock"));
        // The area wrapper's class lacks Notification, so findNotifyArea falls back to the id and
        // keeps this wrapper, both inner views included, visible while its siblings fade.
        V notify = new V("android.widget.FrameLayout", "notification_icon_area")
                .add(new V("com.android.systemui.statusbar.notification.icon.NotificationIconContainer"),
                     new V("com.android.systemui.statusbar.live.LiveUpdateCapsuleView"));
        // Empty right-side container; it is still a direct child of contents, so it is faded
        // together with left.
        V right = new V("android.widget.FrameLayout", "status_bar_right_side");
        contents.add(left, notify, right);
        sb.add(contents);
        win.add(sb);
        s.root = win;

        V navBar = new V("com.android.systemui.navigationbar.NavigationBarView", "navigation_bar");
        s.navRoot = navBar;
        return s;
    }

    /**
     * Each call builds new trees, and since every factory rewrites the shared statics, the last
     * entry's ids and properties are the ones left active.
     */
    public static List<Sample> all() {
        return Arrays.asList(hyperos4(), coloros15(), originos5(), magicOs11(), aosp16());
    }

    // ============== Mock fixtures 注入到 V ==============
    static Set<String> resIds = new HashSet<>();
    /**
     * Insertion order is preserved, so iterating props lists keys in the order the factory put
     * them.
     */
    static Map<String, String> props = new LinkedHashMap<>();
    /**
     * navMode defaults to three_button until a factory overwrites it.
     */
    static String brand = "", manufacturer = "", systemUiVersion = "", navMode = "three_button";

    /**
     * A registered id yields its string hash with the sign bit cleared, so the value is never
     * negative; an unregistered id yields 0, which callers treat as not found.
     */
    static int resIdOrZero(String fqid) {
        return resIds.contains(fqid) ? fqid.hashCode() & 0x7FFFFFFF : 0;
    }
}
