import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        assertTrue(AdaptTest.pass > 0);
    }

    @Test void groupAV2EngineOnFixtures() { AdaptTest.groupA(); assertAllPassed(); }

    @Test void groupBV3EngineApplyRebindTick() { AdaptTest.groupB(); assertAllPassed(); }

    @Test void groupCRomDetection() { AdaptTest.groupC(); assertAllPassed(); }
}
