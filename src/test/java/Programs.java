import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Runs asm, disasm and the classes they write as a user does: each in a child JVM whose working
 * directory is a folder of the test's own.
 */
public class Programs {
  /** What one run left: exit status, standard output and standard error. */
  public static class Result {
    public int status;
    public String out;
    public String err;
  }

  public static Result run(File dir, String main, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    // The test class path gives the child asm and disasm; "." resolves against dir, so classes
    // written there load too.
    cmd.add(System.getProperty("java.class.path") + File.pathSeparator + ".");
    cmd.add(main);
    cmd.addAll(Arrays.asList(args));
    // Output goes to files rather than pipes, so a child that writes a lot cannot stall on a full
    // pipe while waitFor waits.
    File out = File.createTempFile("out", ".txt");
    File err = File.createTempFile("err", ".txt");
    Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
    Result r = new Result();
    r.status = p.waitFor();
    r.out = read(out);
    r.err = read(err);
    out.delete();
    err.delete();
    return r;
  }

  /** Loads a class that asm wrote, from its folder alone. */
  public static Class<?> load(File dir, String name) throws Exception {
    // A null parent leaves only the bootstrap loader above, so the class comes from dir even if
    // the test class path holds the same name.
    return new URLClassLoader(new URL[] {dir.toURI().toURL()}, null).loadClass(name);
  }

  public static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  public static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Compiles each source, named by its public type, into dir with -g, as Maven compiles. */
  public static void compile(File dir, String... sources) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList("-g", "--release", "8", "-d", dir.getPath()));
    Pattern name = Pattern.compile("public (?:class|interface) (\\w+)");
    for (String source : sources) {
      Matcher m = name.matcher(source);
      // Each source must contain "public class" or "public interface" before its name; otherwise
      // find fails and group throws IllegalStateException.
      m.find();
      File f = new File(dir, m.group(1) + ".java");
      write(f, source);
      args.add(f.getPath());
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new AssertionError("test source does not compile");
    }
  }

  private static File rt;

  /**
   * The running JDK's java.base class files, as `jimage extract` leaves them: rt/java.base/.
   * Made once for the test run and removed when it ends.
   */
  public static synchronized File rt() throws Exception {
    // The copy is made once and cached; synchronized keeps parallel callers from copying twice.
    if (rt == null) {
      File dir = Files.createTempDirectory("rt").toFile();
      dir.deleteOnExit();
      FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
      Path base = jrt.getPath("/modules/java.base");
      try (Stream<Path> files = Files.walk(base)) {
        Iterator<Path> it = files.iterator();
        while (it.hasNext()) {
          Path p = it.next();
          // Files.walk yields a directory before its entries, so the folder exists before files
          // are copied into it.
          Path to = new File(dir, "java.base/" + base.relativize(p)).toPath();
          if (Files.isDirectory(p)) {
            Files.createDirectories(to);
          } else {
            Files.copy(p, to);
          }
          // deleteOnExit removes in reverse order of registration, so each file goes before its
          // folder and folders are empty by their turn.
          to.toFile().deleteOnExit();
        }
      }
      rt = dir;
    }
    return rt;
  }
}
