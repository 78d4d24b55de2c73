/*
 * Runs AdaptTest's three check groups under JUnit and adds direct V2Engine and V3Engine cases on
 * the hyperos4 fixture. AdaptTest's pass and fail counts and its fails and rows lists are static
 * and shared by every group, so each test clears them first and then requires zero failures and at
 * least one pass.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** AdaptTest 的三组检查，各自在清零的计数上运行，要求全部通过。 */
class AdaptGroupsTest {
    @BeforeEach
    void clearTallies() {
        AdaptTest.pass = 0; AdaptTest.fail = 0;
        AdaptTest.fails.clear(); AdaptTest.rows.clear();
    }

    private static void assertAllPassed() {
        assertEquals(0, AdaptTest.fail, String.join("\n", AdaptTest.fails));
        // Without this, a group that ran no checks would pass.
        assertTrue(AdaptTest.pass > 0);
    }

    @Test void groupAV2EngineOnFixtures() { AdaptTest.groupA(); assertAllPassed(); }

    @Test void groupBV3EngineApplyRebindTick() { AdaptTest.groupB(); assertAllPassed(); }

    @Test void groupCRomDetection() { AdaptTest.groupC(); assertAllPassed(); }

    @Test
    void v2StatusSwitchOffRestoresChildrenFadedAroundNotifyArea() {
        TreeFixtures.Sample s = TreeFixtures.hyperos4();
        V2Engine e = new V2Engine();
        e.onStatusBarWindowAttach(s.root, true);
        e.applyHide();
        // Hiding again with enableStatus off is expected to bring both status bar sides back to an
        // effective alpha of 1.
        e.enableStatus = false;
        e.applyHide();
        assertEquals(1f, AdaptTest.byId(s.root, "status_bar_left_side").effAlpha());
        assertEquals(1f, AdaptTest.byId(s.root, "status_bar_right_side").effAlpha());
    }

    private static V3Engine hyperosEngine() {
        V3Engine e = new V3Engine();
        e.p = AdaptTest.pick(V3Engine.builtinProfiles(), "hyperos-4");
        return e;
    }

    @Test
    void v3TickKeepsWatchingEveryHiddenNodeAfterAReplay() {
        TreeFixtures.Sample s = TreeFixtures.hyperos4();
        V3Engine e = hyperosEngine();
        e.apply(s.root, s.navRoot, "three_button");
        V left = AdaptTest.byId(s.root, "status_bar_left_side"), right = AdaptTest.byId(s.root, "status_bar_right_side");
        // Left is restored before the first tick, and right plus the nav root before the second;
        // the second tick must still act on them, with two resets counted in total.
        left.alpha = 1f;
        e.tick(s.root, s.navRoot, "three_button");
        right.alpha = 1f;
        s.navRoot.alpha = 1f;
        e.tick(s.root, s.navRoot, "three_button");
        assertEquals(2, e.resets);
        assertEquals(0f, right.alpha);
        assertEquals(0f, s.navRoot.effAlpha());
    }

    @Test
    void v3RebindOnAnAlreadyHiddenTreeStaysOkAndWatched() {
        TreeFixtures.Sample s = TreeFixtures.hyperos4();
        V3Engine e = hyperosEngine();
        e.apply(s.root, s.navRoot, "three_button");
        // Rebinding a tree that apply already hid must report ok with a non-empty applied list,
        // and the next tick must still put left back to 0.
        V3Engine.Result r = e.rebind(s.root, s.navRoot, "three_button");
        assertTrue(r.ok(), r.toString());
        assertFalse(r.applied.isEmpty());
        V left = AdaptTest.byId(s.root, "status_bar_left_side");
        left.alpha = 1f;
        e.tick(s.root, s.navRoot, "three_button");
        assertEquals(0f, left.alpha);
    }
}
