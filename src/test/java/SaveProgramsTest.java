/*
 * Runs the main methods of SaveV23Test and SaveV25Test in this JVM, each with its own directory
 * under target/conf-test, and requires each to report no failures and at least one pass.
 */
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 两个保存链路程序整体运行：su 桩在 PATH 上，私有目录由 conf.test.dir 指定（见 pom）。 */
class SaveProgramsTest {
    private static void useDir(String name) {
        System.setProperty("conf.test.dir", new File("target/conf-test", name).getAbsolutePath());
    }

    @Test
    void saveV23AllCasesPass() throws Exception {
        useDir("v23");
        SaveV23Test.main(new String[0]);
        assertEquals(0, SaveV23Test.fail);
        assertTrue(SaveV23Test.pass > 0);
    }

    @Test
    void saveV25AllCasesPass() throws Exception {
        useDir("v25");
        SaveV25Test.main(new String[0]);
        assertEquals(0, counter("fail"));
        assertTrue(counter("pass") > 0);
    }

    private static int counter(String name) throws Exception {
        // The counters are static fields read by reflection after being made accessible, hence
        // getInt(null).
        Field f = SaveV25Test.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }
}
