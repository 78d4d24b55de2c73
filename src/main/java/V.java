/*
 * Models a view hierarchy as parent-linked nodes with a class name, optional id, alpha and
 * visibility, enough to run the status-bar detection and hiding logic off-device. add records the
 * parent links that the upward walks rely on (effective alpha, depth, path, ancestry), while
 * findViewById searches downward. Attach simulation numbers nodes in preorder through a
 * caller-owned counter array, so several calls sharing one array produce one global sequence.
 */
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** 用于 V1/V2 仿真的最小 View 模型 */
public class V {
    public final String cls;     // 完整类名
    public String id;            // entry (e.g. "status_bar_container") null if none
    public float alpha = 1f;
    /**
     * 0 means visible; the engine treats 8 as gone and leaves such views' alpha alone.
     */
    public int visibility = 0;
    public String text;
    public final List<V> children = new ArrayList<>();
    public V parent;
    public boolean attached = false;  // view 是否已被 attach
    public int attachOrder = -1;      // 节点被 attach 的全局序号

    public V(String cls) { this.cls = cls; }
    public V(String cls, String id) { this.cls = cls; this.id = id; }

    /**
     * Returns this so it can be chained onto a constructor; children keep argument order.
     */
    public V add(V... vs) { for (V v : vs) { v.parent = this; children.add(v); } return this; }

    /** 模拟 res.getIdentifier (查 TreeFixtures.resIds) */
    public int getIdentifier(String entry) {
        return TreeFixtures.resIdOrZero(entry);
    }

    /**
     * Depth-first preorder search returning the first match, checking this node before its
     * children; a null target returns null at once, and a node with a null id never matches.
     */
    public V findViewById(String targetId) {
        if (targetId == null) return null;
        if (targetId.equals(id)) return this;
        for (V c : children) { V r = c.findViewById(targetId); if (r != null) return r; }
        return null;
    }

    /**
     * Multiplies own alpha by every ancestor's: a child at 1 under a parent at 0 yields 0.
     */
    public float effAlpha() {
        float a = alpha;
        V p = parent;
        while (p != null) { a *= p.alpha; p = p.parent; }
        return a;
    }

    public int depth() { int d = 0; V p = parent; while (p != null) { d++; p = p.parent; } return d; }

    public boolean isAncestorOf(V other) {
        V p = other;
        while (p != null) { if (p == this) return true; p = p.parent; }
        return false;
    }
    public boolean intersects(V other) {
        return isAncestorOf(other) || other.isAncestorOf(this);
    }
    public String path() {
        Deque<String> s = new ArrayDeque<>();
        V p = this;
        // push prepends, so the result reads root first; in the first sample the clock gives
        // status_bar_window>status_bar>status_bar_contents>status_bar_left_side>Clock, using the
        // simple class name where id is null.
        while (p != null) { s.push(p.id != null ? p.id : p.cls.substring(p.cls.lastIndexOf('.') + 1)); p = p.parent; }
        return String.join(">", s);
    }

    /** 把整棵子树所有节点按 DFS 入列表, 同时回写 attachOrder, 用于判断"attach 序号正序性" */
    public List<V> attachSequence(int[] seq) {
        List<V> out = new ArrayList<>();
        walkAttach(this, out, seq);
        return out;
    }

    /**
     * seq[0] is read and then incremented, so with a fresh {0} array the first node gets 0 and
     * later nodes follow in preorder.
     */
    private static void walkAttach(V v, List<V> out, int[] seq) {
        v.attached = true;
        v.attachOrder = seq[0]++;
        out.add(v);
        for (V c : v.children) walkAttach(c, out, seq);
    }

    /** 把 subtree 挂到自己, 模拟 ViewGroup.addView(child): 整棵 subtree 一次性 attach */
    public List<V> attachSubtree(V subtree, int[] seq) {
        // Only the subtree is numbered and marked attached; this node's own flag and order stay as
        // they were.
        this.add(subtree);
        List<V> attached = new ArrayList<>();
        walkAttach(subtree, attached, seq);
        return attached;
    }
}
