/*
 * Simulates an engine that finds the status-bar icon container and the navigation bar in a V tree,
 * then fades them through alpha according to three switches. Detection runs either once through
 * onStatusBarWindowAttach for a recognized window root, which also looks for a notification area,
 * or per node through onViewAttach, which matches by class name or id and never sets notifyArea.
 * applyHide runs after detection and can be repeated. Each branch changes alpha only when it
 * differs from its target, so a repeated call adds no log lines.
 */
import java.util.ArrayList;
import java.util.List;

public class V2Engine {
    // 状态
    public V statusView;         // 真正持有图标的 status_bar 容器
    public V navView;
    public V notifyArea;         // status_bar 内的通知图标区域
    public boolean enableStatus = true;     // true = 状态栏隐藏 (透明占位)
    public boolean enableNav = false;       // true = 导航栏透明, false = 可见
    public boolean enablePoem = false;        // true = 整块 status_bar 透明 (彩蛋接管), false = 保留 notify_area

    public final List<String> log = new ArrayList<>();
    void record(String s) { log.add(s); }

    // ========== 1. OEM 入口抓取 ==========
    public void onStatusBarWindowAttach(V root, boolean isOwn) {
        // When isOwn is false nothing is set; statusView stays null, so the class-name fallback in
        // onViewAttach can still fill it.
        if (!isOwn) {
            // 未拿到标准 StatusBarWindowView
            record("StatusBarWindowView not found");
            return;
        }
        // 命中标准类名才走这里
        V sb = findStatusBarView(root);
        // The notification area is searched only inside an id-found container; on fallback to
        // root, notifyArea keeps whatever it held before.
        if (sb != null) { statusView = sb; findNotifyArea(sb); record("status bar view found: " + sb.path()); }
        else { statusView = root; record("status_bar_container not found, fallback to window"); }
    }

    public void onViewAttach(V v) {
        // The nav check comes first and the status fallback sits in the else, so a node matching
        // both is taken only as navigation; each field is captured once, by the first matching
        // node.
        if (navView == null && isNavView(v)) {
            navView = v;
            record("nav view caught (View scan): " + v.path());
        } else if (statusView == null && isStatusBarWindow(v)) {
            // 通过类名兜底
            V sb = findStatusBarView(v);
            if (sb != null) {
                statusView = sb;
                record("status bar view caught (View scan): " + v.path() + " -> " + sb.path());
            }
        }
    }

    public V findStatusBarView(V root) {
        // Ids are tried in this order and the first registered one found in the tree wins, so
        // status_bar_contents beats the broader status_bar; with each sample's own ids active, the
        // result is that sample's contents node.
        for (String id : new String[]{"status_bar_contents", "status_bar_icons", "notification_icon_area"}) {
            // getIdentifier gates each lookup, so an id present in the tree but not registered is
            // skipped.
            if (root.getIdentifier(id) != 0) {
                V r = root.findViewById(id);
                if (r != null) return r;
            }
        }
        // fallback: status_bar id
        if (root.getIdentifier("status_bar") != 0) {
            V r = root.findViewById("status_bar");
            if (r != null) return r;
        }
        return null;
    }

    public boolean isNavView(V v) {
        if (v.cls.contains("NavigationBar")) return true;
        // The id branch needs both a registered navigation_bar resource and a node id equal to it.
        if (v.getIdentifier("navigation_bar") != 0 && v.id != null && v.id.equals("navigation_bar")) return true;
        return false;
    }
    /**
     * Substring match, so the second sample's window class qualifies even though it is not the
     * standard class; any node with StatusBar in its class, such as PhoneStatusBarView, also
     * qualifies.
     */
    public boolean isStatusBarWindow(V v) {
        // 类名兜底: 类名包含 StatusBar 且不是 NavigationBar (覆盖 OEM 别名)
        return v.cls.contains("StatusBar") && !v.cls.contains("NavigationBar");
    }

    public void findNotifyArea(V sb) {
        // 探测通知图标区域: 透明状态栏时保留这块
        // (HyperOS: com.android.systemui:id/notification_icon_area)
        notifyArea = null;
        // Only direct children are scanned, and the first whose class contains Notification in
        // either case wins; in the first sample that is the notify node of contents.
        for (V c : sb.children) {
            if (c.cls.contains("Notification") || c.cls.contains("notification")) {
                notifyArea = c;
                record("notify area: " + c.path());
                break;
            }
        }
        // The id fallback searches the whole subtree, so in the second sample it returns the
        // FrameLayout wrapper that the class scan missed.
        if (notifyArea == null && sb.getIdentifier("notification_icon_area") != 0) {
            V ia = sb.findViewById("notification_icon_area");
            if (ia != null) { notifyArea = ia; record("notify area by id: " + ia.path()); }
        }
    }

    // ========== 2. 状态同步 ==========
    public void applyHide() {
        // status_bar 容器
        if (statusView != null) {
            // With hiding off, restore always runs, since a kept notify area leaves statusView at 1
            // while its children are faded.
            if (enableStatus) {
                // poem 模式: 整块 statusView 透明 (彩蛋接管)
                // 否则 (透明状态栏): 整块 statusView 透明, 但 notifyArea 例外保持可见
                hideStatusKeepNotify();
            } else restoreStatusChildren();
        }
        if (navView != null) {
            if (enableNav) {
                // A navigation view at visibility 8 is left as it is.
                if (navView.visibility != 8 && navView.alpha != 0f) {
                    navView.alpha = 0f;   // 透明而非 GONE
                    record("nav transparent");
                }
            } else if (navView.alpha != 1f) {
                navView.alpha = 1f;
                record("nav shown (switch off)");
            }
        }
    }

    /** 隐藏 status_bar 窗口, 但保留 notify_area (除非启用 poem) */
    void hideStatusKeepNotify() {
        if (enablePoem) {
            // 彩蛋接管: 整块透明 (notify_area 也消失)
            if (statusView.visibility != 8 && statusView.alpha != 0f) {
                statusView.alpha = 0f;
                record("status transparent (poem replaces)");
            }
            return;
        }
        // 透明状态栏: 只透明 statusView 非 notify_area 的子树
        if (notifyArea == null) {
            // 未探测到 notifyArea, 退化为整块透明
            if (statusView.visibility != 8 && statusView.alpha != 0f) {
                statusView.alpha = 0f;
                record("status transparent (no notify area)");
            }
            return;
        }
        // 透明 statusView 自身但保留 notifyArea: 让父 alpha=1, 逐个处理直接子节点
        if (statusView.alpha != 1f) statusView.alpha = 1f;
        for (V c : statusView.children) {
            if (c == notifyArea) {
                if (c.alpha != 1f) { c.alpha = 1f; record("notify area kept visible"); }
            } else {
                // Gone or already transparent children are skipped; only direct children are
                // touched, so a notifyArea found deeper is faded along with the child that
                // contains it.
                if (c.visibility != 8 && c.alpha != 0f) {
                    c.alpha = 0f;
                }
            }
        }
    }

    /**
     * Resets only the container and its direct children to 1; deeper nodes keep their alpha.
     */
    void restoreStatusChildren() {
        if (statusView == null) return;
        if (statusView.alpha != 1f) statusView.alpha = 1f;
        for (V c : statusView.children) if (c.alpha != 1f) c.alpha = 1f;
    }
}
