/*
 * Checks the disasm tool. Each test compiles Java sources with javac into a fresh temporary folder
 * and runs disasm there in a child JVM against a copy of the running JDK's java.base class files.
 * It then searches the .asm listing that disasm writes for expected lines. The last test closes
 * the loop by feeding that listing to asm in a second folder and comparing the program output of
 * both classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Modifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DisasmTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Compiles the sources in a fresh folder, runs disasm there on the class and returns its listing. */
  private String disassemble(File dir, String className, String... sources) throws Exception {
    Programs.compile(dir, sources);
    // disasm takes the java.base folder of the extracted runtime as its -rt argument, with a
    // trailing slash.
    String rt = new File(Programs.rt(), "java.base").getPath() + "/";
    Programs.Result r = Programs.run(dir, "disasm", "-rt", rt, className);
    assertEquals(r.err, 0, r.status);
    // The listing file is named after the class with dots turned into underscores, so
    // app.classes.Box gives app_classes_Box.asm.
    return Programs.read(new File(dir, className.replace(".", "_") + ".asm"));
  }

  private static void assertHas(String listing, String line) {
    // Appending the newline makes the expected text match up to the end of a line, so it cannot
    // match just the start of a longer line.
    assertTrue(line + " missing from:\n" + listing, listing.contains(line + "\n"));
  }

  @Test
  public void listsHeaderFieldAndCalls() throws Exception {
    String listing = disassemble(tmp.newFolder(), "Greeting",
        "public class Greeting {\n"
        + "  public static int times;\n"
        + "  public static void main(String[] args) {\n"
        + "    System.out.println(\"hello\".toUpperCase());\n"
        + "  }\n"
        + "}\n");
    // The class header from disasm has an empty .modifyers line, and a trailing space after
    // .implements and .package when there is nothing to list.
    assertTrue(listing, listing.startsWith(".class Greeting\n.access public\n.modifyers\n"
        + ".extends java.lang.Object\n.implements \n.package \n"));
    assertHas(listing, ".field times\n.access public\n.modifyers static\n.type int");
    // The parameter is listed as arg0, not by its source name args, even though compile passes -g.
    assertHas(listing, ".method main\n.maxStack 1\n.access public\n.modifyers static\n"
        + ".signature ([Ljava/lang/String;)V\n.args arg0");
    assertHas(listing, "\tgetstatic java.lang.System out Ljava/io/PrintStream;");
    // Labels are bytecode offsets: getstatic at 0 takes 3 bytes, so ldc is at 3; ldc takes 2
    // bytes, so invokevirtual is at 5 and the next one at 8.
    assertHas(listing, "L3:\tldc \"hello\"");
    assertHas(listing, "L5:\tinvokevirtual java.lang.String toUpperCase ()Ljava/lang/String; 0");
    assertHas(listing, "L8:\tinvokevirtual java.io.PrintStream println (Ljava/lang/String;)V 1");
  }

  @Test
  public void callsPrintTheDescriptorOfTheMethodCalled() throws Exception {
    String listing = disassemble(tmp.newFolder(), "Calls",
        "public interface Greeter {\n  default void greet() { }\n}\n",
        "public class Base implements Greeter {\n  static int twice(int x) { return 2 * x; }\n}\n",
        "public interface Polite extends Greeter { }\n",
        "public class Calls extends Base {\n"
        + "  int f(int x) { return x; }\n"
        + "  String f(String s) { return s; }\n"
        + "  static int[][] grid() { return null; }\n"
        + "  public void greet() { super.greet(); }\n"
        + "  void go() {\n"
        + "    Math.abs(-2.5);\n"
        + "    f(\"s\");\n"
        + "    twice(4);\n"
        + "    grid();\n"
        + "  }\n"
        + "  void hello(Polite p, Base b) { p.greet(); b.greet(); }\n"
        + "}\n");
    // Each call line shows the owner named in the call and the descriptor of the method actually
    // called, not an overload: f(String) rather than f(int), and twice with owner Calls though
    // Base declares it. The trailing number counts arguments, not slots, so abs(double) gives 1.
    assertHas(listing, "invokestatic java.lang.Math abs (D)D 1");
    assertHas(listing, "invokevirtual Calls f (Ljava/lang/String;)Ljava/lang/String; 1");
    assertHas(listing, "invokestatic Calls twice (I)I 1");
    assertHas(listing, "invokestatic Calls grid ()[[I 0");
    // super.greet() becomes invokespecial on Base, which inherits the default method from Greeter.
    assertHas(listing, "invokespecial Base greet ()V 0");
    // invokeinterface shows 1 for a method without arguments, where invokevirtual on the same
    // method shows 0.
    assertHas(listing, "invokeinterface Polite greet ()V 1");
    assertHas(listing, "invokevirtual Base greet ()V 0");
  }

  @Test
  public void readsAClassInAPackageNamedClasses() throws Exception {
    // The package has a segment named classes, and the call owner must still print in full dotted
    // form.
    String listing = disassemble(tmp.newFolder(), "app.classes.Box",
        "package app.classes;\npublic class Box {\n  static int one() { return 1; }\n"
        + "  int two() { return one() + 1; }\n}\n");
    assertHas(listing, "invokestatic app.classes.Box one ()I 0");
  }

  @Test
  public void printsTheStringThatLdcWLoads() throws Exception {
    StringBuilder source = new StringBuilder("public class Many {\n  static void show() {\n");
    // 300 distinct strings need more than 256 constant pool entries, so the later ones fall
    // outside ldc's one-byte index and javac loads them with ldc_w; k299 is the last of them.
    for (int i = 0; i < 300; i++) {
      source.append("    System.out.println(\"k" + i + "\");\n");
    }
    String listing = disassemble(tmp.newFolder(), "Many", source.append("  }\n}\n").toString());
    assertHas(listing, "ldc_w \"k299\"");
  }

  @Test
  public void noClassNameIsAUsageError() throws Exception {
    // Only the -rt option and its folder are given, with no class name.
    Programs.Result r = Programs.run(tmp.newFolder(), "disasm", "-rt", "rt/");
    assertEquals(1, r.status);
    assertTrue(r.err, r.err.startsWith("usage: disasm"));
  }

  @Test
  public void roundTripThroughAsmRunsTheSame() throws Exception {
    File dir = tmp.newFolder();
    // Trip covers a constructor, a field write, a tableswitch from the consecutive cases 0 to 2,
    // two-slot long arguments, a loop over an array, an interface call through CharSequence, and
    // string concatenation, which --release 8 compiles to StringBuilder calls.
    String listing = disassemble(dir, "Trip",
        "public class Trip {\n"
        + "  public int count;\n"
        + "  public Trip(int start) { count = start; }\n"
        + "  public String name(int k) {\n"
        + "    switch (k) {\n"
        + "      case 0: return \"zero\";\n"
        + "      case 1: return \"one\";\n"
        + "      case 2: return \"two\";\n"
        + "      default: return \"many\";\n"
        + "    }\n"
        + "  }\n"
        + "  static String pair(long a, long b) { return \"pair\"; }\n"
        + "  public static void main(String[] args) {\n"
        + "    Trip t = new Trip(3);\n"
        + "    int[] values = new int[3];\n"
        + "    for (int i = 0; i < values.length; i++) {\n"
        + "      values[i] = i * 2;\n"
        + "      t.count = t.count + values[i];\n"
        + "    }\n"
        + "    CharSequence text = t.name(1);\n"
        + "    System.out.println(text + \" \" + t.count + \" \" + pair(0L, 1L) + \" \" + Math.max(t.count, 4) + \" \" + text.length());\n"
        + "  }\n"
        + "}\n");
    // Running javac's Trip gives the reference output: count is 3 + 0 + 2 + 4 = 9, name(1) is
    // "one", max(9, 4) is 9 and "one" has length 3.
    String expected = Programs.run(dir, "Trip").out;
    assertEquals("one 9 pair 9 3\n", expected);

    // The listing goes to a second folder, so the run below can only find the class that asm
    // writes, not javac's.
    File back = tmp.newFolder();
    Programs.write(new File(back, "Trip.asm"), listing);
    Programs.Result asm = Programs.run(back, "asm", "Trip.asm");
    assertEquals(asm.err, 0, asm.status);
    Programs.Result again = Programs.run(back, "Trip");
    assertEquals(again.err, expected, again.out);
    // load sees only the back folder, so this reads the field modifiers of the reassembled class.
    assertEquals(Modifier.PUBLIC, Programs.load(back, "Trip").getField("count").getModifiers());
  }
}
