/*
 * Writes the hyperos4 fixture into a JUnit temporary directory and checks fragments of the file,
 * then checks the exact text that node produces for a two-level tree.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DumpExport 把样本写成 name.json：设备字段与两棵嵌套的视图树；esc 只转义反斜杠和双引号。 */
class DumpExportTest {
    @Test
    void writesFixtureAsJsonFile(@TempDir File dir) throws Exception {
        DumpExport.write(dir, "hyperos-4", TreeFixtures.hyperos4());
        String json = new String(Files.readAllBytes(new File(dir, "hyperos-4.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json.startsWith("{\n  \"schemaVersion\": 1,"), json);
        assertTrue(json.contains("\"family\":\"hyperos\""), json);
        assertTrue(json.contains("\"statusBar\": ") && json.contains("\"navBar\": ") && json.contains("\"children\":[\n"), json);
        assertTrue(json.trim().endsWith("}"), json);
    }

    @Test
    void nodeOmitsNullIdAndEscapes() {
        StringBuilder sb = new StringBuilder();
        DumpExport.node(new V("a.B").add(new V("c\"D", "x\\y")), sb, 0);
        // The one-argument root gets no id key; the child is indented four spaces, and its quote
        // and backslash are each escaped.
        assertEquals("{\"class\":\"a.B\",\"children\":[\n    {\"class\":\"c\\\"D\",\"id\":\"x\\\\y\"}\n]}", sb.toString());
    }
}
