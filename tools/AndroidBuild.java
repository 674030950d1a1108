// Build step run by Maven (exec-maven-plugin) with the JDK's source launcher, in generate-sources.
// Maven puts no AAR on a class path, and Debian's aapt is the only resource compiler here, so this:
//  1. unpacks each AAR of target/aars (copied there by maven-dependency-plugin): classes.jar and libs/*.jar
//     into target/classes (test-only AARs, androidx.test.*, into target/test-classes), res/ beside it;
//  2. links the app's res (first, it wins) and the libraries' res in one aapt run into target/resources.ap_;
//  3. writes each library package's R class from its R.txt with the ids aapt gave;
//  4. writes Robolectric's com/android/tools/test_config.properties.
// The app's own R.java is committed and compiled as it is.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Turns the AAR dependencies into compiled classes and an aapt-linked resource package, then
 * derives the library R classes and a test config from aapt's output. main runs the whole
 * sequence: it unpacks each AAR while collecting its res directory, manifest package and R.txt
 * lines, then calls appRes to build the app's resource directory before starting aapt. The static
 * base and target are set at the start of main and read by appRes and styleName, so those helpers
 * work only after main has set them. The R.txt that aapt writes into target is the lookup table
 * writeR uses to give each library symbol its linked value.
 */
public class AndroidBuild {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory and args[1] is the framework resource package passed to
        // aapt with -I; with fewer than two arguments main stops with an index exception before
        // anything is written.
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path aarRes = target.resolve("aar-res");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(target.resolve("aapt-r"));

        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            for (Path p : ds) aars.add(p);
        }
        // Sorting fixes the order of the library -S directories and decides which AAR's file is
        // written last, and so kept, when two AARs carry the same class path.
        Collections.sort(aars);

        List<Path> libRes = new ArrayList<>();
        Map<String, List<String>> libSymbols = new TreeMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Test-only AARs are recognised by the file-name prefix alone; their manifest package
            // and R.txt are still read but thrown away at the continue below.
            boolean testOnly = name.startsWith("androidx.test");
            Path dest = testOnly ? testClasses : classes;
            Path resDir = aarRes.resolve(name).resolve("res");
            String pkg = null;
            List<String> symbols = new ArrayList<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), dest);
                    } else if (n.startsWith("res/") && !testOnly) {
                        Path out = aarRes.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        if (n.startsWith("res/values")) {
                            // aapt 1 knows no <id> tag: write it as the <item type="id"> it stands for
                            Files.writeString(out, read(zip.getInputStream(e)).replaceAll("<id name=", "<item type=\"id\" name="));
                        } else {
                            // Files outside values* folders, such as drawables and layouts, are
                            // copied byte for byte with no text rewrite.
                            Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the manifest names the library; if there
                        // is none, pkg stays null and this AAR's R.txt symbols are ignored.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        for (String line : read(zip.getInputStream(e)).split("\n")) {
                            if (!line.isBlank()) symbols.add(line.trim());
                        }
                    }
                }
            }
            if (testOnly) continue;
            // resDir exists only if the AAR had res/ entries, so an AAR without resources adds no
            // -S argument.
            if (Files.isDirectory(resDir)) libRes.add(resDir);
            if (pkg != null && !symbols.isEmpty()) {
                // Several AARs may declare the same package; their symbols are merged into one
                // list, so one R class is written per package.
                libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(symbols);
            }
        }

        // The app's res is the first -S; --auto-add-overlay lets the later library directories add
        // resources the app lacks, and --output-text-symbols writes the target/R.txt read below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes,
                "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString(),
                "-J", target.resolve("aapt-r").toString(), // the app R.java written here is not compiled
                "-S", appRes().toString()));
        for (Path r : libRes) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // inheritIO sends aapt's messages to the build console; a nonzero exit stops the build
        // before any R class or config file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // type/name -> value line from the linked resources
        Map<String, String> linked = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // A line such as "int attr colorPrimary 0x7f010001" yields key attr/colorPrimary and
            // value "int 0x7f010001"; the limit of 4 keeps a styleable list like "{ 0x7f010001,
            // 0x7f010002 }" whole in the last field.
            String[] f = line.split(" ", 4);
            if (f.length == 4) linked.put(f[1] + "/" + f[2], f[0] + " " + f[3]);
        }
        Path rOut = target.resolve("generated-sources/r");
        for (Map.Entry<String, List<String>> lib : libSymbols.entrySet()) {
            // The app's R.java is committed and compiled as it is, so symbols under the app's
            // package are skipped, which avoids writing a second R class for that package.
            if (lib.getKey().equals("id.miroto.client")) continue;
            writeR(rOut, lib.getKey(), lib.getValue(), linked);
        }

        // Written under test-classes so the properties are on the test class path only.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        props.setProperty("android_resource_apk", target.resolve("resources.ap_").toString());
        props.setProperty("android_merged_assets", assets.toString());
        props.setProperty("android_custom_package", "id.miroto.client");
        try (Writer w = Files.newBufferedWriter(config)) {
            props.store(w, "written by tools/AndroidBuild.java");
        }
    }

    // Copies src/main/res to target/app-res and adds values/public.xml, which pins each resource that the
    // app defines to its value in the committed R.java (anim left out: aapt 1 forces attr to its type id).
    static Path appRes() throws IOException {
        Path src = base.resolve("src/main/res"), out = target.resolve("app-res");
        Map<String, String> ids = new HashMap<>();
        String type = null;
        // A nested class line sets the current type, and each later int constant is keyed
        // type/name with its decimal value as eight hex digits; for example 2131034112 under class
        // color becomes 0x7f050000.
        for (String line : Files.readAllLines(base.resolve("src/main/java/id/miroto/client/R.java"))) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("static final int (\\w+) = (\\d+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.put(type + "/" + f.group(1), String.format("0x%08x", Long.parseLong(f.group(2))));
        }
        Set<String> defined = new TreeSet<>();
        Pattern valueTag = Pattern.compile("<(string|color|dimen|style|array|string-array|integer-array|item)\\s+([^>]*?)name=\"([^\"]+)\"");
        // Clearing the old copy keeps deleted source files from lingering; reverse order deletes
        // children before their directories.
        if (Files.isDirectory(out)) {
            try (var walk = Files.walk(out)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        try (var walk = Files.walk(src)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                Path dest = out.resolve(src.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest);
                // Qualifiers and extensions are stripped, so layout-land/main.xml and
                // layout/main.xml both give layout/main, and ic_x.9.png in drawable gives
                // drawable/ic_x; the set keeps one entry.
                String dir = p.getParent().getFileName().toString().replaceAll("-.*", "");
                if (!dir.equals("values")) {
                    defined.add(dir + "/" + p.getFileName().toString().replaceAll("\\..*", ""));
                    continue;
                }
                Matcher m = valueTag.matcher(Files.readString(p));
                while (m.find()) {
                    // string-array and integer-array count as array, and item takes its type
                    // attribute, so item type="id" name="a.b" gives id/a_b, matching the
                    // underscore form of R field names.
                    String t = m.group(1).endsWith("array") ? "array" : m.group(1);
                    Matcher it = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(2));
                    if (t.equals("item")) t = it.find() ? it.group(1) : "";
                    defined.add(t + "/" + m.group(3).replace('.', '_'));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String d : defined) {
            String id = ids.get(d);
            // Only resources that are both defined in the sources and present in the committed
            // R.java get a public entry; the rest keep the ids aapt chooses.
            if (id == null || d.startsWith("anim/")) continue;
            String[] tn = d.split("/");
            // defined holds the underscore form, but public.xml must name a style as the res files
            // write it.
            String name = tn[0].equals("style") ? styleName(src, tn[1]) : tn[1];
            sb.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(name)
              .append("\" id=\"").append(id).append("\" />\n");
        }
        Path pub = out.resolve("values/public.xml");
        Files.createDirectories(pub.getParent());
        Files.writeString(pub, sb.append("</resources>\n"));
        return out;
    }

    // a style's R field has '_' where its name may have '.': find the name as the res files write it
    static String styleName(Path src, String field) throws IOException {
        // Searches every values* folder and returns the first style whose name, with dots turned
        // to underscores, equals the field; with no match the field is used unchanged.
        try (var walk = Files.walk(src)) {
            for (Path p : walk.filter(x -> x.getParent().getFileName().toString().startsWith("values")).toList()) {
                Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(p));
                while (m.find()) if (m.group(1).replace('.', '_').equals(field)) return m.group(1);
            }
        }
        return field;
    }

    static void writeR(Path rOut, String pkg, List<String> symbols, Map<String, String> linked) throws IOException {
        Map<String, Set<String>> byType = new TreeMap<>();
        for (String s : symbols) {
            String[] f = s.split(" ", 4);
            if (f.length < 3) continue;
            String value = linked.get(f[1] + "/" + f[2]);
            // A library symbol that the linked R.txt does not contain is left out of that
            // library's R class.
            if (value == null) continue;
            String[] v = value.split(" ", 2);
            // The linked value supplies both the Java type and the initialiser, so "int[] Foo"
            // with "{ 0x7f010001, 0x7f010002 }" becomes an array field.
            String decl = "public static " + v[0] + " " + f[2] + " = " + v[1] + ";";
            // The TreeSet sorts the declarations and drops duplicates that appear when AARs
            // sharing a package repeat a symbol.
            byType.computeIfAbsent(f[1], k -> new TreeSet<>()).add(decl);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Set<String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String d : t.getValue()) sb.append("    ").append(d).append("\n");
            sb.append("  }\n");
        }
        sb.append("}\n");
        // The file goes to a folder path built from the package, so package a.b lands in
        // a/b/R.java.
        Path file = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb);
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests are skipped, so the manifests of several jars do not overwrite one
            // another in the shared destination.
            if (e.isDirectory() || n.startsWith("META-INF/MANIFEST") || n.contains("..")) continue;
            Path out = dest.resolve(n);
            Files.createDirectories(out.getParent());
            // Copying from zin reads only the current entry's bytes before the loop moves on to
            // the next entry.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        // All text read from the archives is decoded as UTF-8.
        return new String(in.readAllBytes(), "UTF-8");
    }
}
