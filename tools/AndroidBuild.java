// Build helper run by Maven (exec-maven-plugin, generate-sources): does what the Android Gradle plugin would.
// Copies the sources that compile (all but the pom's exclusion list; BuildConfig as the flavour's), puts the AARs'
// classes on the class paths, merges the manifests, compiles the app's and the libraries' resources with Debian's
// aapt and writes the libraries' R classes and Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Every step shares state through these static fields. main must set base and target first, and
 * readFramework must fill framework before filterRes, mergeManifests or unknownFramework run; with
 * an empty set, every android: attribute counts as unknown and is stripped.
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I for linking, and dumped by readFramework to learn which framework
     * names exist.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.norneren.chat";
    /**
     * parse is namespace aware, so android attributes are matched by this URI and their local
     * name, never by the prefix.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static Path base, target;
    /**
     * Keys are "type/name", such as "attr/orientation"; the set is empty until readFramework runs.
     */
    static Set<String> framework = new HashSet<>();

    /**
     * args[0] is the project directory, args[1] the flavour, and args[2] a whitespace-separated
     * list of paths relative to src/main/java to leave out.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        // Blank tokens are filtered because splitting text that starts with whitespace yields an
        // empty first element.
        copySources(Arrays.stream(args[2].split("\\s+")).filter(s -> !s.isBlank()).collect(Collectors.toSet()));
        // This must follow copySources, which creates the copy it edits; any flavour other than
        // "player" keeps BuildConfig as copied.
        if (args[1].equals("player")) playerBuildConfig();
        List<Path> mainAars = aarList("aars-main.txt"), testAars = new ArrayList<>(aarList("aars-test.txt"));
        // An AAR in both lists counts as main only, so its classes land once, under classes.
        testAars.removeAll(mainAars);
        List<Path> all = new ArrayList<>(mainAars);
        all.addAll(testAars);
        // Insertion order keeps the main AARs before the test ones, and that order carries into
        // the -S overlays and the manifest merge.
        Map<Path, Path> unpacked = new LinkedHashMap<>();
        for (Path aar : all) unpacked.put(aar, unpack(aar));
        // Service files from every jar are concatenated per interface name, and all of them are
        // written under classes, including those from test AARs.
        Map<String, StringBuilder> services = new TreeMap<>();
        for (Path aar : all) copyClasses(unpacked.get(aar), target.resolve(mainAars.contains(aar) ? "classes" : "test-classes"), services);
        for (var e : services.entrySet()) {
            Path p = target.resolve("classes/META-INF/services/" + e.getKey());
            Files.createDirectories(p.getParent());
            Files.writeString(p, e.getValue());
        }
        // Must run before mergeManifests and filterRes, which both consult the framework set.
        readFramework();
        // --auto-add-overlay lets the later -S directories add resources the app's own res lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-M",
                mergeManifests(unpacked.values()).toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        for (Path dir : unpacked.values()) {
            Path res = dir.resolve("res");
            // An AAR without a res folder adds no -S directory.
            if (!Files.isDirectory(res)) continue;
            Path filtered = dir.resolve("res-filtered");
            filterRes(res, filtered);
            aapt.addAll(List.of("-S", filtered.toString()));
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) aapt.addAll(List.of("-A", assets.toString()));
        Path symbols = Files.createDirectories(target.resolve("r-txt")), rJava = Files.createDirectories(target.resolve("r-java"));
        aapt.addAll(List.of("-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", symbols.toString(), "-J", rJava.toString()));
        run(aapt);
        // The library R classes take their ids from the R.txt this aapt run produced, so this call
        // must come after run(aapt).
        writeLibraryRs(unpacked.values(), readRTxt(symbols.resolve("R.txt")));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest named here is the full merged one that still has its foreground service
        // types, not the stripped copy given to aapt.
        Files.writeString(config, "android_merged_manifest=" + target.resolve("AndroidManifest.xml") + "\nandroid_resource_apk="
                + target.resolve("resources.ap_") + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    static void copySources(Set<String> excluded) throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("src-main");
        // Clearing first keeps files that were excluded or deleted since the last run from
        // lingering; Files.copy without REPLACE_EXISTING would also fail on leftovers.
        deleteTree(out);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = src.relativize(p).toString();
                // An exclusion must be written exactly as relativize prints it, using the
                // platform's separator.
                if (excluded.contains(rel)) continue;
                Path to = out.resolve(rel);
                Files.createDirectories(to.getParent());
                Files.copy(p, to);
            }
        }
    }

    /** The player flavour: the copy of BuildConfig gets its role, flavour and application id. */
    static void playerBuildConfig() throws IOException {
        Path p = target.resolve("src-main/com/norneren/chat/BuildConfig.java");
        // Two plain text replacements: the quoted admin application id becomes the bare package,
        // and the literal "admin" becomes "player". If neither appears, the file is written back
        // unchanged.
        Files.writeString(p, Files.readString(p).replace("\"" + APP_PACKAGE + ".admin\"", "\"" + APP_PACKAGE + "\"").replace("\"admin\"", "\"player\""));
    }

    static List<Path> aarList(String name) throws IOException {
        String text = Files.readString(target.resolve(name)).trim();
        // Entries are joined by the platform path separator; an empty or whitespace-only file
        // yields no AARs.
        return text.isEmpty() ? List.of() : Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static Path unpack(Path aar) throws IOException {
        Path dir = target.resolve("aars/" + aar.getFileName().toString().replaceAll("\\.aar$", ""));
        // An existing directory is reused as is, so each AAR is unpacked once per target tree;
        // deleting target/aars forces a fresh unpack.
        if (Files.isDirectory(dir)) return dir;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path to = dir.resolve(e.getName());
                Files.createDirectories(to.getParent());
                // Files.copy reads only the current entry from the zip stream, and the loop then
                // moves on to the next one.
                Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    static void copyClasses(Path dir, Path out, Map<String, StringBuilder> services) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar and every jar under libs are copied into the same tree, so a later jar
        // overwrites entries of the same name.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
            s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
        }
        for (Path jar : jars) try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Skips manifest and signature files directly under META-INF, such as MANIFEST.MF
                // or CERT.RSA; deeper paths are copied.
                if (e.isDirectory() || name.matches("META-INF/[^/]*\\.(MF|SF|RSA|DSA)")) continue;
                if (name.startsWith("META-INF/services/")) {
                    // 18 is the length of "META-INF/services/", so the key is the interface name.
                    // The newline keeps the contents of different jars from running together.
                    services.computeIfAbsent(name.substring(18), k -> new StringBuilder()).append(new String(zip.readAllBytes())).append('\n');
                    continue;
                }
                Path to = out.resolve(name);
                Files.createDirectories(to.getParent());
                Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The framework resources aapt can link against: "type/name". */
    static void readFramework() throws Exception {
        // For a dump line "spec resource <id> android:attr/theme:", the two groups give "attr" and
        // "theme", stored as "attr/theme".
        Pattern p = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+)/(\\S+):");
        // output throws if aapt exits non-zero, so a broken framework path stops the build here.
        for (String line : output(List.of("aapt", "dump", "resources", FRAMEWORK)).split("\n")) {
            Matcher m = p.matcher(line);
            if (m.find()) framework.add(m.group(1) + "/" + m.group(2));
        }
    }

    /** True when a value or name refers to a framework resource that framework-res lacks. */
    static boolean unknownFramework(String value, String defaultType) {
        // Takes "@android:color/white", "?android:textColor" and private "@*android:..." forms.
        // With no type given, the name is looked up as an attr: "?android:textColor" checks
        // "attr/textColor".
        Matcher m = Pattern.compile("^[?@](?:\\*)?android:(?:([a-z-]+)/)?(\\S+)$").matcher(value.trim());
        if (m.find()) return !framework.contains((m.group(1) == null ? "attr" : m.group(1)) + "/" + m.group(2));
        // A bare "android:name", as in a style item's name, uses defaultType. Anything else, such
        // as app references or literal values, is never reported unknown.
        if (value.startsWith("android:")) return !framework.contains(defaultType + "/" + value.substring(8));
        return false;
    }

    static void filterRes(Path res, Path out) throws Exception {
        deleteTree(out);
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path to = out.resolve(res.relativize(p).toString());
                Files.createDirectories(to.getParent());
                // Non-XML files are copied byte for byte, while every XML file is parsed, pruned
                // and serialised again.
                if (!p.toString().endsWith(".xml")) { Files.copy(p, to); continue; }
                Document doc = parse(p);
                filterElement(doc.getDocumentElement());
                write(doc, to);
            }
        }
    }

    static void filterElement(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing a node shifts the later indexes of the live attribute
        // map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Drops android attributes whose attr is absent from framework-res, and any attribute
            // whose value references a missing framework resource.
            if ((ANDROID_NS.equals(a.getNamespaceURI()) && !framework.contains("attr/" + a.getLocalName()))
                    || unknownFramework(a.getValue(), "attr")) e.removeAttributeNode(a);
        }
        // Children are collected first because removeChild and replaceChild change the sibling
        // chain being walked.
        List<Element> children = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) children.add((Element) n);
        for (Element c : children) {
            String name = c.getAttribute("name");
            // && binds tighter than ||, so an item or attr named after an unknown framework
            // resource, or an item whose text references one, is removed with its subtree.
            boolean drop = (c.getTagName().equals("item") || c.getTagName().equals("attr")) && unknownFramework(name, "attr")
                    || c.getTagName().equals("item") && unknownFramework(c.getTextContent(), "attr");
            if (drop) { e.removeChild(c); continue; }
            // The replacement item carries only type and name, and it is not filtered further.
            if (c.getTagName().equals("id")) {
                Element item = c.getOwnerDocument().createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", name);
                e.replaceChild(item, c);
                continue;
            }
            filterElement(c);
        }
    }

    static Path mergeManifests(Collection<Path> libs) throws Exception {
        Document app = parse(base.resolve("src/main/AndroidManifest.xml"));
        Element root = app.getDocumentElement();
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        // Keys are "tag:android-name", for example "uses-permission:android.permission.INTERNET".
        // Seeding them from the app means app entries win, and then the first library to declare a
        // key wins.
        for (Element e : elements(root)) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Element e : elements(application)) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element libRoot = parse(m).getDocumentElement();
            for (Element e : elements(libRoot)) {
                // startsWith also takes variants such as uses-permission-sdk-23. Of a library's
                // root children, only permissions and the application's children are copied.
                if (e.getTagName().startsWith("uses-permission") || e.getTagName().equals("permission")) adopt(e, root, seen);
                if (e.getTagName().equals("application")) for (Element c : elements(e)) adopt(c, application, seen);
            }
        }
        Path out = target.resolve("AndroidManifest.xml");
        write(app, out);
        // The placeholder is replaced in the serialised text, so library entries that use it get
        // the app package too.
        String merged = Files.readString(out).replace("${applicationId}", APP_PACKAGE);
        Files.writeString(out, merged);
        // framework-res (API 29) lacks the newer foreground service types; Robolectric reads them from the text manifest.
        Path forAapt = target.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(forAapt.getParent());
        // The regex removes the whole attribute with its value, only in the copy that is returned
        // for aapt's -M.
        Files.writeString(forAapt, merged.replaceAll("android:foregroundServiceType=\"[^\"]*\"", ""));
        return forAapt;
    }

    static void adopt(Element e, Element parent, Set<String> seen) {
        // Set.add returns false for a key already seen. Elements without android:name all share
        // the key "tag:", so only the first of each such tag is adopted.
        if (!seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"))) return;
        // importNode deep-copies into the app document and leaves the library's document
        // untouched.
        Element copy = (Element) parent.getOwnerDocument().importNode(e, true);
        dropTools(copy);
        filterElement(copy);
        parent.appendChild(copy);
    }

    static void dropTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Removes tools-namespace attributes and the xmlns:tools declaration itself.
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI()) || "xmlns:tools".equals(a.getName())) e.removeAttributeNode(a);
        }
        for (Element c : elements(e)) dropTools(c);
    }

    /** Each library's R, from its own R.txt, with the ids of the merged table. */
    static void writeLibraryRs(Collection<Path> libs, Map<String, String> merged) throws Exception {
        Path out = target.resolve("generated-sources/r");
        // The generated tree is rebuilt from scratch each run.
        deleteTree(out);
        Map<String, Map<String, String>> byPackage = new TreeMap<>();
        for (Path lib : libs) {
            Path rTxt = lib.resolve("R.txt");
            if (!Files.exists(rTxt) || !Files.exists(lib.resolve("AndroidManifest.xml"))) continue;
            String pkg = parse(lib.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
            // Libraries that share a package merge into one R. The app's own package is skipped,
            // since aapt's -J writes it, and a blank package is skipped as well.
            if (!pkg.isEmpty() && !pkg.equals(APP_PACKAGE)) byPackage.computeIfAbsent(pkg, k -> new TreeMap<>()).putAll(libraryFields(rTxt, merged));
        }
        for (var entry : byPackage.entrySet()) {
            StringBuilder java = new StringBuilder("package " + entry.getKey() + ";\n\npublic final class R {\n");
            String open = null;
            for (var field : entry.getValue().entrySet()) {
                String type = field.getKey().substring(0, field.getKey().indexOf('/'));
                // Keys sort by "type/name", so each type's fields are contiguous and one nested
                // class opens per type. For keys "attr/a" and "id/b", attr closes before id opens.
                if (!type.equals(open)) java.append(open == null ? "" : "  }\n").append("  public static final class ").append(open = type).append(" {\n");
                java.append("    public static ").append(field.getValue()).append(";\n");
            }
            Path file = out.resolve(entry.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            // If there were no fields, no nested class was opened, and only the outer class is
            // closed.
            Files.writeString(file, java.append(open == null ? "" : "  }\n").append("}\n").toString());
        }
    }

    /** "type/name" to its Java declaration. Styleables are sorted by merged id; framework attrs the filter dropped keep their ids. */
    static Map<String, String> libraryFields(Path rTxt, Map<String, String> merged) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        String styleable = null;
        String[] libIds = {};
        List<String[]> attrs = new ArrayList<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(rTxt));
        // This sentinel header with no index lines makes the last real styleable flush in the loop
        // below. Its own styleable is never written, because the loop ends first.
        lines.add("int[] styleable end {}");
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // An index line belongs to the open styleable only when its name starts with that
            // styleable's name and "_".
            if (p[1].equals("styleable") && p[0].equals("int") && styleable != null && p[2].startsWith(styleable + "_")) {
                String attr = p[2].substring(styleable.length() + 1);
                int index = Integer.parseInt(p[3].trim());
                // Framework attrs, named android_x, take the id at their index in the library's
                // own array, since the merged table has no attr of that name. The others take the
                // merged id, and attrs the merged table lacks are left out.
                String id = attr.startsWith("android_") && index < libIds.length ? libIds[index] : merged.get("attr/" + attr);
                if (id != null) attrs.add(new String[] {attr, id});
                continue;
            }
            if (styleable != null) {
                // Long.decode reads the 0x ids. Indexes are reassigned by position after sorting:
                // ids 0x7f040002 and 0x01010000 give index 0 to the second.
                attrs.sort(Comparator.comparingLong(a -> Long.decode(a[1])));
                fields.put("styleable/" + styleable, "int[] " + styleable + " = { "
                        + attrs.stream().map(a -> a[1]).collect(Collectors.joining(", ")) + " }");
                for (int i = 0; i < attrs.size(); i++)
                    fields.put("styleable/" + styleable + "_" + attrs.get(i)[0], "int " + styleable + "_" + attrs.get(i)[0] + " = " + i);
                // This runs on the first line that is not an index of the open styleable, so the
                // array is written before that line is handled.
                styleable = null;
            }
            if (p[1].equals("styleable")) {
                // Index lines that match no open styleable end up here and are ignored.
                if (!p[0].equals("int[]")) continue;
                styleable = p[2];
                libIds = p[3].replaceAll("[{}\\s]", "").split(",");
                attrs = new ArrayList<>();
            } else if (merged.containsKey(p[1] + "/" + p[2])) {
                fields.put(p[1] + "/" + p[2], "int " + p[2] + " = " + merged.get(p[1] + "/" + p[2]));
            }
        }
        return fields;
    }

    /** "type/name" to value, as aapt wrote them. */
    static Map<String, String> readRTxt(Path file) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            String[] p = line.split(" ", 4);
            // The limit of 4 keeps an array value like "{ a, b }" in one piece; for "int attr foo
            // 0x7f040001", the key is "attr/foo" and the value "0x7f040001".
            if (p.length == 4) map.put(p[1] + "/" + p[2], p[3].trim());
        }
        return map;
    }

    static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }

    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what makes getNamespaceURI, getLocalName and getAttributeNS work
        // in the code above.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static void write(Document doc, Path to) throws Exception {
        Files.createDirectories(to.getParent());
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(to.toFile()));
    }

    static String output(List<String> cmd) throws Exception {
        // stderr is merged into stdout so a failure message carries aapt's errors. Reading to the
        // end before waitFor keeps a full pipe from blocking the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
        return out;
    }

    static void run(List<String> cmd) throws Exception {
        // The tool's output is printed only after the process has ended.
        System.out.print(output(cmd));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
