/**
 * Renders each fixture sample as an indented JSON text file. node writes a view's class, its id
 * only when non-null, and then its children recursively, indenting two spaces per depth level and
 * passing depth + 2 to each child; esc escapes only backslashes and double quotes. dump wraps the
 * statusBar and navBar trees in a top-level object with fixed schemaVersion and redacted fields
 * and device fields read from TreeFixtures statics, taking romVersion from the first value the
 * props map iterates, or an empty string. main creates the output directory, and write saves each
 * dump as UTF-8 name.json and prints its length.
 */
public class DumpExport {
    static void node(V v, StringBuilder sb, int depth) {
        String i = " ".repeat(depth * 2);
        sb.append(i).append("{\"class\":\"").append(esc(v.cls)).append("\"");
        if (v.id != null) sb.append(",\"id\":\"").append(esc(v.id)).append("\"");
        if (!v.children.isEmpty()) {
            sb.append(",\"children\":[\n");
            for (int k = 0; k < v.children.size(); k++) {
                node(v.children.get(k), sb, depth + 2);
                sb.append(k == v.children.size() - 1 ? "\n" : ",\n");
            }
            sb.append(i).append("]");
        }
        sb.append("}");
    }
    static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static String dump(TreeFixtures.Sample s) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"schemaVersion\": 1,\n");
        sb.append("  \"redacted\": true,\n");
        sb.append("  \"device\": {");
        sb.append("\"brand\":\"").append(TreeFixtures.brand).append("\",");
        sb.append("\"family\":\"").append(s.family).append("\",");
        sb.append("\"romVersion\":\"").append(TreeFixtures.props.values().stream().findFirst().orElse("")).append("\",");
        sb.append("\"navMode\":\"").append(TreeFixtures.navMode).append("\",");
        sb.append("\"systemUiVersionName\":\"").append(TreeFixtures.systemUiVersion).append("\"},\n");
        sb.append("  \"statusBar\": "); node(s.root, sb, 1);
        sb.append(",\n  \"navBar\": "); node(s.navRoot, sb, 1);
        sb.append("\n}\n");
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        java.io.File d = new java.io.File("/tmp/adapt/fixtures"); d.mkdirs();
        write(d, "hyperos-4",    TreeFixtures.hyperos4());
        write(d, "coloros-14-17",   TreeFixtures.coloros15());
        write(d, "originos-4-7",    TreeFixtures.originos5());
        write(d, "magicos-8-11",  TreeFixtures.magicOs11());
        write(d, "generic-aosp",    TreeFixtures.aosp16());
    }
    static void write(java.io.File d, String name, TreeFixtures.Sample s) throws Exception {
        String json = dump(s);
        try (java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(new java.io.File(d, name + ".json")), java.nio.charset.StandardCharsets.UTF_8)) { w.write(json); }
        System.out.println("wrote " + name + ".json " + json.length() + " bytes  brand=" + TreeFixtures.brand + " props=" + TreeFixtures.props);
    }
}
