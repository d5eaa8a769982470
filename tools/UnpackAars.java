/*
 * Reads a class-path file and opens each listed AAR as a zip. Every jar's entries are copied into
 * one class directory, and for each AAR whose manifest names a package, an R.java is generated.
 * Ids come from two static maps that persist across all AARs in a run, so the same type/name gets
 * the same id in every generated R, and numbering follows the order names are first seen. writeR
 * reads R.txt in two stages. Plain fields get ids at once, while styleable indexes are matched to
 * their arrays before the arrays are printed.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. For each AAR listed in args[0] (a class path), this
 * unpacks classes.jar and libs/*.jar into args[1] and writes an R class under args[2], its package
 * from the AAR's manifest and its fields from R.txt. R.txt ids are placeholders, so each type/name
 * gets one unique 0x7f.. id shared by every package; styleable arrays hold those attr ids and keep
 * framework 0x01.. ids.
 */
public class UnpackAars {
  /**
   * Takes the package attribute straight from the manifest text with a regex, without an XML
   * parser.
   */
  private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
  /**
   * Maps type/name to its assigned id. The map is never cleared, so an id is unique across all
   * AARs in a run.
   */
  private static final Map<String, Integer> ids = new HashMap<>();
  /**
   * Insertion order gives each type its index, starting at 1 for the first type seen. The value is
   * the last number used within that type.
   */
  private static final Map<String, Integer> typeCounts = new LinkedHashMap<>();

  public static void main(String[] args) throws IOException {
    Path classes = Path.of(args[1]);
    Path sources = Path.of(args[2]);
    // trim drops a trailing newline from the class-path file, and empty entries from doubled
    // separators are skipped.
    for (String aar : Files.readString(Path.of(args[0])).trim().split(java.io.File.pathSeparator)) {
      if (aar.isEmpty()) continue;
      String pkg = null;
      List<String> rLines = List.of();
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry entry : Collections.list(zip.entries())) {
          String name = entry.getName();
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            unpack(zip.getInputStream(entry), classes);
          } else if (name.equals("AndroidManifest.xml")) {
            Matcher m = PACKAGE.matcher(read(zip.getInputStream(entry)));
            if (m.find()) pkg = m.group(1);
          } else if (name.equals("R.txt")) {
            rLines = read(zip.getInputStream(entry)).lines().toList();
          }
        }
      }
      // Without a manifest package, the AAR gets no R class, although its jars have already been
      // unpacked.
      if (pkg != null) writeR(pkg, rLines, sources);
    }
  }

  private static String read(InputStream in) throws IOException {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static void unpack(InputStream jar, Path classes) throws IOException {
    try (ZipInputStream in = new ZipInputStream(jar)) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // Skips jar manifests, since every jar has one at the same path.
        if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
        Path target = classes.resolve(e.getName()).normalize();
        // After normalize, any entry whose path leads outside the class directory through ..
        // segments is dropped.
        if (!target.startsWith(classes)) continue;
        Files.createDirectories(target.getParent());
        // All jars share one tree, so a later file with the same path replaces the earlier one.
        Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Example: the first attr/a seen gets type 1, count 1, giving 0x7f010001. A later string/x then
   * gets 0x7f020001, and attr/b gets 0x7f010002.
   */
  private static int idOf(String type, String name) {
    return ids.computeIfAbsent(type + "/" + name, key -> {
      typeCounts.putIfAbsent(type, 0);
      int typeIndex = new ArrayList<>(typeCounts.keySet()).indexOf(type) + 1;
      int count = typeCounts.merge(type, 1, Integer::sum);
      return 0x7f000000 | (typeIndex << 16) | count;
    });
  }

  private static void writeR(String pkg, List<String> rLines, Path sources) throws IOException {
    Map<String, StringBuilder> types = new TreeMap<>();
    Map<String, String[]> arrays = new LinkedHashMap<>();
    Map<String, Integer> indexes = new LinkedHashMap<>();
    for (String line : rLines) {
      // R.txt lines have the form type, kind, name, value, and the limit of 4 keeps an array's
      // whole brace body as the fourth part.
      String[] parts = line.trim().split("\\s+", 4);
      if (parts.length < 4) continue;
      if (parts[0].equals("int[]")) {
        String body = parts[3].replaceAll("[{}\\s]", "");
        // Braces and spaces are stripped, so an empty {} gives an empty array rather than one
        // blank entry.
        arrays.put(parts[2], body.isEmpty() ? new String[0] : body.split(","));
      } else if (parts[1].equals("styleable")) {
        // The value of a styleable int is a slot in its array, not an id, so it is kept as read.
        // Integer.decode accepts both decimal and 0x forms.
        indexes.put(parts[2], Integer.decode(parts[3]));
      } else {
        // The placeholder value from R.txt is dropped in favour of the shared id.
        field(types, parts[1], "int " + parts[2] + " = 0x" + Integer.toHexString(idOf(parts[1], parts[2])));
      }
    }
    // This runs after the whole file has been read, so every array is known regardless of line
    // order.
    for (Map.Entry<String, Integer> index : indexes.entrySet()) {
      // An index belongs to the longest array name that prefixes it: ActionBar_LayoutParams_x is not
      // ActionBar's.
      String owner = null;
      for (String name : arrays.keySet()) {
        if (index.getKey().startsWith(name + "_") && (owner == null || name.length() > owner.length())) {
          owner = name;
        }
      }
      // An index with no matching array produces no field.
      if (owner == null) continue;
      String[] values = arrays.get(owner);
      int slot = index.getValue();
      // A framework id in the slot is kept as it is. Any other slot gets the same id that R.attr
      // has for that attr name.
      if ((Integer.decode(values[slot]) >>> 24) != 0x01) {
        // The attr name is the index name after the owner and its underscore, so
        // ActionBar_background gives background.
        values[slot] = "0x" + Integer.toHexString(idOf("attr", index.getKey().substring(owner.length() + 1)));
      }
      field(types, "styleable", "int " + index.getKey() + " = " + slot);
    }
    // Arrays are written after their slots are edited, in R.txt order.
    for (Map.Entry<String, String[]> array : arrays.entrySet()) {
      field(types, "styleable", "int[] " + array.getKey() + " = { " + String.join(", ", array.getValue()) + " }");
    }
    StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    // The TreeMap emits the nested classes sorted by type name.
    for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
      out.append("  public static final class ").append(type.getKey()).append(" {\n")
          .append(type.getValue()).append("  }\n");
    }
    // Package a.b gives sources/a/b/R.java, and an existing file there is overwritten.
    Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, out.append("}\n"));
  }

  /**
   * Appends one declaration to its type's class body, creating the body the first time the type is
   * used.
   */
  private static void field(Map<String, StringBuilder> types, String type, String declaration) {
    types.computeIfAbsent(type, key -> new StringBuilder())
        .append("    public static final ").append(declaration).append(";\n");
  }
}
