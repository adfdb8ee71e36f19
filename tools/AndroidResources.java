// Build step run by Maven (exec-maven-plugin, generate-sources) as a single-file Java program:
// unpacks the androidx AARs' classes, compiles src/main/res with Debian's aapt (with the AARs' and the
// pull-to-refresh apklib's res), writes the app's R (aapt) and each library's own R from its R.txt,
// and the test_config.properties through which Robolectric finds the manifest and the resources.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The public static main is the only entry point; the static fields below are set there and then
 * read by the helper methods.
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * main sets both paths first, and writeLibraryR reads gen, so it works only after main has set
     * it.
     */
    static Path target, gen;

    public static void main(String[] args) throws Exception {
        // args[0] is the build output directory and args[1] the project directory; with fewer
        // arguments this throws ArrayIndexOutOfBoundsException.
        target = Paths.get(args[0]).toAbsolutePath();
        Path base = Paths.get(args[1]).toAbsolutePath();
        gen = target.resolve("generated-sources/aapt");
        // Clearing gen first means R classes for libraries dropped since the last run are not left
        // behind.
        deleteTree(gen);
        Files.createDirectories(gen);
        // An AAR listed in aars-compile.txt goes to classes, and any other AAR in aars-all.txt
        // goes only to test-classes; the set gives fast lookups.
        Set<String> compile = new LinkedHashSet<>(list(target.resolve("aars-compile.txt")));
        List<String> all = list(target.resolve("aars-all.txt"));
        // -m with -J later makes aapt write the app's R.java under package directories, and
        // --auto-add-overlay lets each later -S add resources that earlier ones lack.
        List<String> aaptArgs = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        Map<String, Path> libraryRTxt = new LinkedHashMap<>();
        for (String aar : all) {
            Path out = target.resolve(compile.contains(aar) ? "classes" : "test-classes");
            Path res = target.resolve("aar-res").resolve(Paths.get(aar).getFileName().toString());
            deleteTree(res);
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes != null) unzip(zip.getInputStream(classes), out);
                String manifest = read(zip, "AndroidManifest.xml");
                String rTxt = read(zip, "R.txt");
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest == null ? "" : manifest);
                // A library gets its own R class only when its R.txt is not blank and its manifest
                // declares a package, which becomes the R class's package.
                if (rTxt != null && !rTxt.isBlank() && m.find()) {
                    Path rFile = res.resolve("R.txt");
                    Files.createDirectories(res);
                    Files.writeString(rFile, rTxt);
                    libraryRTxt.put(m.group(1), rFile);
                }
                boolean hasRes = false;
                // Only files under res/ are copied, and hasRes stays false for an AAR without any,
                // so no empty -S directory reaches aapt.
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    hasRes = true;
                    Path dest = res.resolve(e.getName());
                    Files.createDirectories(dest.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (e.getName().endsWith(".xml")) {
                        // aapt 1 rejects these: ids declared as <id>, and the API 31 attribute android:lStar
                        String xml = new String(data, StandardCharsets.UTF_8)
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                        data = xml.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(dest, data);
                }
                // The library's res directory is added after the app's own -S, once per AAR that
                // has resources.
                if (hasRes) { aaptArgs.add("-S"); aaptArgs.add(res.resolve("res").toString()); }
            }
        }
        // The apklib and src directories are cleared before each entry, so each listed apklib
        // replaces the files of the one before it.
        for (String apklib : list(target.resolve("apklibs.txt"))) {
            Path dir = target.resolve("apklib");
            deleteTree(dir);
            try (InputStream in = new FileInputStream(apklib)) { unzip(in, dir); }
            Path src = target.resolve("generated-sources/apklib");
            deleteTree(src);
            copyTree(dir.resolve("src"), src);
            aaptArgs.add("-S");
            aaptArgs.add(dir.resolve("res").toString());
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // --extra-packages makes aapt also write an R class in the apklib's package, with the
            // same ids as the app's R.
            if (m.find()) { aaptArgs.add("--extra-packages"); aaptArgs.add(m.group(1)); }
        }
        Path symbols = target.resolve("aapt-symbols");
        Files.createDirectories(symbols);
        Path apk = target.resolve("resources.ap_");
        // -F writes the compiled resource package named in the test config, and
        // --output-text-symbols writes an R.txt with the final ids into symbols.
        aaptArgs.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", symbols.toString()));
        Process p = new ProcessBuilder(aaptArgs).inheritIO().start();
        // A non-zero exit stops the build before any library R class or the test config is
        // written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> merged = new HashMap<>();
        // A line such as "int drawable icon 0x7f020000" is split into at most four fields, so an
        // array value like "{ 0x7f010000, 0x7f010001 }" stays whole in f[3]; the key is type plus
        // name, e.g. "drawable icon".
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + " " + f[2], f[3]);
        }
        for (Map.Entry<String, Path> lib : libraryRTxt.entrySet()) writeLibraryR(lib.getKey(), lib.getValue(), merged);

        // Robolectric finds this file on the test classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n" + "android_custom_package=com.daltetra.android\n");
    }

    /** One R class for a library package, holding its own R.txt symbols with the merged values. */
    static void writeLibraryR(String pkg, Path rTxt, Map<String, String> merged) throws IOException {
        // The TreeMap sorts the nested classes by type name, so the same input always gives the
        // same R.java.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String value = merged.get(f[1] + " " + f[2]);
            // A symbol missing from aapt's output is dropped, except int styleable entries, which
            // are positions inside a styleable array rather than ids, so the library's own value
            // is kept.
            if (value == null) {
                if (!f[0].equals("int") || !f[1].equals("styleable")) continue;
                value = f[3];
            }
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        java.append("}\n");
        // For example, package androidx.core is written to gen/androidx/core/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java);
    }

    static List<String> list(Path file) throws IOException {
        // A missing file counts as an empty list, the same as a blank one.
        if (!Files.exists(file)) return List.of();
        String s = Files.readString(file).trim();
        // Entries are joined with the platform path separator, ':' on Unix.
        return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
    }

    static String read(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        // Returns null when the entry is absent; main treats null as having no manifest or no
        // R.txt.
        return e == null ? null : new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
    }

    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path dest = out.resolve(e.getName()).normalize();
                Files.createDirectories(dest.getParent());
                // REPLACE_EXISTING lets a later archive overwrite an earlier one's file at the
                // same path.
                Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        // A missing source directory copies nothing.
        if (!Files.exists(from)) return;
        try (var walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts each file before its parent directory, so directories are already
            // empty when deleted; failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
