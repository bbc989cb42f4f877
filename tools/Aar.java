/*
 * Copies each AAR in one pass. main walks the archive's entries, hands each nested jar to unjar,
 * which streams that jar's entries straight out of the outer archive, and rewrites resource XML in
 * memory. Both paths end in write, which creates the parent folders and replaces any file already
 * at that path. So when a path appears more than once, the copy written last wins, and listFiles
 * gives no fixed order for the AARs.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven puts no AAR on a class path. Usage: Aar <folder of AARs> <class folder> [<res folder> <AAR name prefix>]
 * copies each AAR's classes.jar and libs/*.jar entries into the class folder (Java 7 class files become
 * Java 6 ones, which the JVM verifies without stack maps), and the res/ of the AARs whose file name starts
 * with the prefix into the res folder, in the forms Debian's aapt reads.
 */
public class Aar {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        // listFiles gives null when the first argument is not a readable folder, so the tool then
        // copies nothing and ends normally.
        if (aars == null) {
            return;
        }
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // && binds tighter than ||, so this matches the top-level classes.jar or any
                    // .jar under libs/, including ones in deeper folders.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(zip.getInputStream(entry), Paths.get(args[1]));
                    } else if (args.length > 3 && aar.getName().startsWith(args[3])
                            && name.startsWith("res/") && !entry.isDirectory()) {
                        // Each res file is read whole as UTF-8 text. The first replace turns <id
                        // name="x"/> into <item type="id" name="x"/>. The second drops every whole
                        // line that mentions android:lStar, line break included, because (?m) lets
                        // ^ match at the start of each line.
                        String xml = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8")
                                .replaceAll("<id name=", "<item type=\"id\" name=")
                                .replaceAll("(?m)^.*android:lStar.*\\R", "");
                        write(Paths.get(args[2], name), xml.getBytes("UTF-8"));
                    }
                }
            }
        }
    }

    private static void unjar(InputStream jar, Path out) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // Folder entries are skipped because write creates folders itself, and META-INF/
            // entries, such as manifests, are never copied.
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            byte[] bytes = in.readAllBytes();
            // The major version is held in bytes 6 and 7, big-endian. Only the low byte is
            // compared, so 51 becomes 50 and every other version passes unchanged.
            if (entry.getName().endsWith(".class") && bytes[7] == 51) {
                bytes[7] = 50;
            }
            write(out.resolve(entry.getName()), bytes);
        }
    }

    private static void write(Path path, byte[] bytes) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, bytes);
    }
}
