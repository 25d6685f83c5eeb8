/*
 * Checks the asm tool end to end. Each test writes an assembly listing into a fresh temporary
 * folder and runs asm there in a child JVM through Programs. It then loads the written class with
 * a loader that sees only that folder and calls or inspects it by reflection. HEADER supplies the
 * class header that every listing starts with, filled in with the class name and the interface
 * list. The last test instead checks that a bad instruction fails the run and leaves no class
 * file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsmTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String HEADER =
      ".class %s\n.access public\n.modifyers super\n.extends java.lang.Object\n.implements %s\n.package\n\n";

  /** Writes the listing, runs asm on it in a fresh folder and returns that folder. */
  private File assemble(String name, String interfaces, String body) throws Exception {
    File dir = tmp.newFolder();
    Programs.write(new File(dir, name + ".asm"), String.format(HEADER, name, interfaces) + body);
    Programs.Result r = Programs.run(dir, "asm", name + ".asm");
    // r.err is the failure message, so a rejected listing shows asm's own error output.
    assertEquals(r.err, 0, r.status);
    return dir;
  }

  /**
   * Invokes a public method that takes one argument; the null receiver works only because the
   * method is static.
   */
  private Object call(Class<?> c, String name, Class<?> type, Object arg) throws Exception {
    Method m = c.getMethod(name, type);
    return m.invoke(null, arg);
  }

  @Test
  public void assemblesClassWithFieldLoopSwitchAndCalls() throws Exception {
    // In sum, n is slot 0 and the .data locals s and i are slots 1 and 2, which the code addresses
    // both by name and by number. It adds 0 up to n-1, so sum(5)=0+1+2+3+4=10 and any n at or
    // below 0 gives 0. In name, a negative k is popped and replaced by 1 before the tableswitch
    // over 0..1, whose third label is the default.
    File dir = assemble("Calc", "",
        ".field total\n.access public\n.modifyers static\n.type int\n\n"
        + ".method sum\n.maxStack 2\n.access public\n.modifyers static\n.signature (I)I\n.args n\n"
        + ".data\n  int s\n  int i\n.code\n"
        + "  iconst_0\n  istore s\n  iconst_0\n  istore i\n"
        + "L1: iload 2\n  iload 0\n  if_icmpge L2\n"
        + "  iload 1\n  iload 2\n  iadd\n  istore s\n  iinc temp2 1\n  goto L1\n"
        + "L2: iload 1\n  ireturn\n.end\n\n"
        + ".method name\n.maxStack 1\n.access public\n.modifyers static\n.signature (I)Ljava/lang/String;\n"
        + ".args k\n.data\n.code\n"
        + "  iload_0\n  iload_0\n  ifge L9\n  pop\n  iconst_1\nL9: tableswitch 0,1, L10,L11, L12\n"
        + "L10: ldc \"zero\"\n  areturn\nL11: ldc \"one\"\n  areturn\nL12: ldc \"other\"\n  areturn\n.end\n\n"
        + ".method report\n.maxStack 3\n.access public\n.modifyers static\n.signature (I)Ljava/lang/String;\n"
        + ".args n\n.data\n.code\n"
        + "  new_op java.lang.StringBuilder\n  dup\n"
        + "  invokespecial java.lang.StringBuilder <init> ()V 0\n"
        + "  iload 0\n  invokestatic Calc name (I)Ljava/lang/String; 1\n"
        + "  invokevirtual java.lang.StringBuilder append (Ljava/lang/String;)Ljava/lang/StringBuilder; 1\n"
        + "  iload 0\n  invokestatic Calc sum (I)I 1\n  dup\n  putstatic Calc total I\n"
        + "  invokevirtual java.lang.StringBuilder append (I)Ljava/lang/StringBuilder; 1\n"
        + "  invokevirtual java.lang.StringBuilder toString ()Ljava/lang/String; 0\n"
        + "  areturn\n.end\n");
    Class<?> c = Programs.load(dir, "Calc");
    // report appends name(n) and then sum(n), and dup plus putstatic also store sum(n) in total.
    // The trailing number on each invoke line is its argument count: 0 for <init>, 1 for append.
    assertEquals("zero0", call(c, "report", int.class, 0));
    assertEquals("one0", call(c, "report", int.class, 1));
    // -3 takes the negative path, so name gives "one"; the loop never runs since 0 >= -3, so sum
    // is 0.
    assertEquals("one0", call(c, "report", int.class, -3));
    // 5 is above the switch range, so the default label gives "other", and sum(5) is 10.
    assertEquals("other10", call(c, "report", int.class, 5));
    // total keeps the value stored by the last report call, sum(5).
    assertEquals(10, c.getField("total").getInt(null));
  }

  @Test
  public void headerInterfacesAndFieldAccess() throws Exception {
    // The interface list is comma separated, and an empty .modifyers line gives a field with no
    // modifier beyond its access.
    File dir = assemble("Decl", "java.lang.Runnable, java.io.Serializable",
        ".field open\n.access public\n.modifyers\n.type int\n\n"
        + ".method run\n.maxStack 0\n.access public\n.modifyers\n.signature ()V\n.args\n.data\n.code\n"
        + "  return\n.end\n");
    Class<?> c = Programs.load(dir, "Decl");
    // assertArrayEquals makes order matter: getInterfaces must return the interfaces in the order
    // listed.
    assertArrayEquals(new Class<?>[] {Runnable.class, java.io.Serializable.class}, c.getInterfaces());
    assertEquals(Modifier.PUBLIC, c.getDeclaredField("open").getModifiers());
  }

  @Test
  public void listingWithFieldsAlone() throws Exception {
    // A listing may hold fields and no methods; field types are written as Java names, including
    // nested arrays.
    File dir = assemble("Data", "", ".field small\n.access public\n.modifyers static\n.type short\n\n"
        + ".field names\n.access public\n.modifyers static\n.type java.lang.String[][]\n");
    Class<?> c = Programs.load(dir, "Data");
    assertEquals(short.class, c.getField("small").getType());
    assertEquals(String[][].class, c.getField("names").getType());
  }

  @Test
  public void octalEscapesAndTwoSlotArguments() throws Exception {
    // Inside the ldc string, \101 is a three-digit octal escape and \7 and \0 are one-digit ones,
    // while \\ yields a backslash so the n after it stays a plain letter. In add, the long a fills
    // slots 0 and 1, so b is slot 2, and b is overwritten with 5 before iload 2 reads it.
    File dir = assemble("Vals", "",
        ".method text\n.maxStack 1\n.access public\n.modifyers static\n.signature (I)Ljava/lang/String;\n"
        + ".args k\n.data\n.code\n  ldc \"A\\101\\7B\\0\\\\n\\t\"\n  areturn\n.end\n\n"
        + ".method add\n.maxStack 4\n.access public\n.modifyers static\n.signature (JI)J\n.args a b\n"
        + ".data\n.code\n  iconst_5\n  istore b\n  lload a\n  iload 2\n  i2l\n  ladd\n  lreturn\n.end\n");
    Class<?> c = Programs.load(dir, "Vals");
    assertEquals("AA\7B\0\\n\t", call(c, "text", int.class, 0));
    Method add = c.getMethod("add", long.class, int.class);
    // The int argument 99 is overwritten, so the result is 10 + 5 = 15 whatever int is passed.
    assertEquals(15L, add.invoke(null, 10L, 99));
  }

  @Test
  public void unknownInstructionStopsAtItsSourceLine() throws Exception {
    File dir = tmp.newFolder();
    String listing = String.format(HEADER, "Bad", "")
        + "; a comment line\n.method main\n.maxStack 1\n.access public\n.modifyers static\n"
        + ".signature ()V\n.args\n.data\n.code\n\n  nop\n  frobnicate 3\n  return\n.end\n";
    Programs.write(new File(dir, "Bad.asm"), listing);
    Programs.Result r = Programs.run(dir, "asm", "Bad.asm");
    assertEquals(1, r.status);
    assertTrue(r.err, r.err.contains("line number: 19\n"));
    assertTrue(r.err, r.err.contains("Unknown instruction: frobnicate"));
    // A failed run must not leave a Bad.class behind.
    assertFalse(new File(dir, "Bad.class").exists());
  }
}
