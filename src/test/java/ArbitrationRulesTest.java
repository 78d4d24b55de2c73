/*
 * Uses two configs whose revs differ, with DIRECT's higher; each arbitration result is an array
 * whose first element names the chosen source, followed by the rev and the text.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** ArbitrationTest 的仲裁：direct 按 rev 参与比较，以及它所依赖的 revOf 规则。 */
class ArbitrationRulesTest {
    static final String PROVIDER = "rev=1794395546289\nenable_status=0\n";
    static final String DIRECT = "rev=1794416312234\nenable_drama_top=1\n";

    @Test
    void newArbitrationPicksDirectWithHigherRev() {
        // Although provider and cache agree, DIRECT's higher rev wins.
        assertArrayEquals(new String[]{ "conf", "1794416312234", DIRECT },
                ArbitrationTest.newArbitration(PROVIDER, PROVIDER, DIRECT));
    }

    @Test
    void oldArbitrationReadsDirectOnlyWhenProviderAndCacheAreAbsent() {
        assertEquals("provider", ArbitrationTest.oldArbitration(PROVIDER, PROVIDER, DIRECT)[0]);
        // A whitespace-only provider with a null cache counts as absent, so the old rule falls
        // back to conf.
        assertEquals("conf", ArbitrationTest.oldArbitration(" ", null, DIRECT)[0]);
    }

    @Test
    void revOfGivesZeroWithoutAUsableRevLine() {
        assertEquals(0, ArbitrationTest.revOf(null));
        assertEquals(0, ArbitrationTest.revOf("enable_status=1\n"));
        assertEquals(0, ArbitrationTest.revOf("rev=abc\n"));
        // The first rev line wins and its key and value are trimmed, so the result is 42, not 7.
        assertEquals(42, ArbitrationTest.revOf("enable_status=1\n  rev= 42\nrev=7\n"));
    }
}
