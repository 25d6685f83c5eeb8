/*
 * Assembles a line-based text listing into a JVM class file using BCEL. run() loads the file into
 * _code, with each line's source line number in _lineno, and builds a ClassGen from six header
 * lines. _loadCodeIntoClass then walks the .field and .method blocks, sending each method's .data
 * lines to _codeData and its .code lines to _codeInstruction, which appends instructions to the
 * shared _il. Labels map to handles in _gotoTbl, forward branches wait in _nullTbl, and table
 * switches wait in tsc_list until the method's .end. _linenoIndex follows the line last read, so
 * _error can print its source line before exiting.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ARETURN;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.D2F;
import org.apache.bcel.generic.D2I;
import org.apache.bcel.generic.D2L;
import org.apache.bcel.generic.DADD;
import org.apache.bcel.generic.DCONST;
import org.apache.bcel.generic.DDIV;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DMUL;
import org.apache.bcel.generic.DNEG;
import org.apache.bcel.generic.DREM;
import org.apache.bcel.generic.DRETURN;
import org.apache.bcel.generic.DSTORE;
import org.apache.bcel.generic.DSUB;
import org.apache.bcel.generic.DUP_X1;
import org.apache.bcel.generic.F2D;
import org.apache.bcel.generic.F2I;
import org.apache.bcel.generic.F2L;
import org.apache.bcel.generic.FADD;
import org.apache.bcel.generic.FCONST;
import org.apache.bcel.generic.FDIV;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FMUL;
import org.apache.bcel.generic.FSTORE;
import org.apache.bcel.generic.FSUB;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.I2C;
import org.apache.bcel.generic.I2D;
import org.apache.bcel.generic.I2F;
import org.apache.bcel.generic.I2L;
import org.apache.bcel.generic.I2S;
import org.apache.bcel.generic.IADD;
import org.apache.bcel.generic.IALOAD;
import org.apache.bcel.generic.IAND;
import org.apache.bcel.generic.IASTORE;
import org.apache.bcel.generic.IDIV;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFGE;
import org.apache.bcel.generic.IFLE;
import org.apache.bcel.generic.IFLT;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.IF_ACMPEQ;
import org.apache.bcel.generic.IF_ICMPEQ;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.IF_ICMPGT;
import org.apache.bcel.generic.IF_ICMPLE;
import org.apache.bcel.generic.IF_ICMPLT;
import org.apache.bcel.generic.IF_ICMPNE;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.IMUL;
import org.apache.bcel.generic.INEG;
import org.apache.bcel.generic.INSTANCEOF;
import org.apache.bcel.generic.INVOKEDYNAMIC;
import org.apache.bcel.generic.INVOKEINTERFACE;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.IOR;
import org.apache.bcel.generic.IREM;
import org.apache.bcel.generic.IRETURN;
import org.apache.bcel.generic.ISHR;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.ISUB;
import org.apache.bcel.generic.IXOR;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.L2D;
import org.apache.bcel.generic.L2F;
import org.apache.bcel.generic.L2I;
import org.apache.bcel.generic.LADD;
import org.apache.bcel.generic.LAND;
import org.apache.bcel.generic.LCONST;
import org.apache.bcel.generic.LDIV;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LMUL;
import org.apache.bcel.generic.LNEG;
import org.apache.bcel.generic.LOR;
import org.apache.bcel.generic.LREM;
import org.apache.bcel.generic.LRETURN;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.LSUB;
import org.apache.bcel.generic.LXOR;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.SIPUSH;
import org.apache.bcel.generic.TABLESWITCH;
import org.apache.bcel.generic.Type;

/**
 * Holds all assembler state in public fields, and one instance assembles one file. _il, _mg,
 * _symTbl, _gotoTbl and _nullTbl are replaced at each .method, while _cg, _cp and _clsTbl last for
 * the whole class.
 */
public class asm implements InstructionConstants {
  /**
   * Instruction list of the method being assembled. Every instruction branch and handler appends
   * here, and a new list is made at each .method.
   */
  public InstructionList _il;
  /**
   * Constant pool of _cg, set in run() before any field or method is read. Field, method and class
   * references made while assembling are added to it.
   */
  public ConstantPoolGen _cp;
  public ClassGen _cg;
  public MethodGen _mg;
  public LocalVariableGen _lg;
  public String _fileName;
  public String _className;
  public BufferedReader _br;
  /**
   * Kept source lines, trimmed, with blank lines and ';' comment lines removed. _lineno holds each
   * line's original line number at the same index.
   */
  public LinkedList _code;
  public LinkedList _lineno;
  /**
   * Index into _lineno of the line most recently read. Every read of a line from _code must
   * advance it by one, or _error reports the wrong source line.
   */
  public int _linenoIndex;
  /**
   * Maps names to numbers for the current method: arguments and .data locals to their local slots,
   * "this" to 0, fieldref names to constant-pool indexes, and, through the copy of _clsTbl, class
   * field names to their declaration order.
   */
  public Hashtable _symTbl;
  /**
   * Label to the handle of the instruction emitted on the labelled line, for labels already seen
   * in the current method.
   */
  public Hashtable _gotoTbl;
  /**
   * Label to the list of branch instructions emitted before that label appeared. Their targets are
   * set when the label is bound.
   */
  public Hashtable _nullTbl;
  /**
   * Class field name to its 0-based order among the .field blocks read so far. Each method's
   * _symTbl starts as a copy of it.
   */
  public Hashtable _clsTbl = new Hashtable();
  
  // Table switch buffer
  public class TableSwitchContext {
    /**
     * Case values parsed from the first tableswitch argument, in the order written.
     */
    public int []match = null;
    /**
     * Handles found for label_list at the method's .end. An entry is null when its label was never
     * bound.
     */
    public InstructionHandle []target = null;
    public LinkedList label_list = null;
    /**
     * Label of the default target, looked up in _gotoTbl at .end.
     */
    public String def = null;
    /**
     * The switch instruction built at .end from match, target and the default handle.
     */
    public TABLESWITCH tableswitch = null;
    /**
     * Handle of the placeholder NOP that marks where the switch is inserted.
     */
    public InstructionHandle index = null;
    /**
     * Writes the case values, the labels and the default on one line to standard output, with a
     * comma after each list item.
     */
    public void print(){
      System.out.print("TABLESWITCH ");
      if(match != null){
        for(int i = 0; i < match.length; i++)
          System.out.print(match[i]+",");
       System.out.print(" ");
      }
      if(label_list != null){
        for(int i = 0; i < label_list.size(); i++){
          System.out.print(label_list.get(i)+",");
        }
       System.out.print(" ");
      }
      if(def != null){
        System.out.print(def);
      }
      System.out.println();
    }
  }
  /**
   * Table switches waiting for their labels in the method being assembled. _loadCodeIntoClass
   * builds them at .end and then replaces the list with an empty one.
   */
  public LinkedList tsc_list = new LinkedList();
  // Last instruction appended by a MyCode handler
  public InstructionHandle lastHandle;
  
  /**
   * Splits a comma-separated label list. StringTokenizer skips empty pieces, so "L1,,L2" gives two
   * labels. The pieces hold no spaces, because the whole argument came from the whitespace
   * tokenizer.
   */
  public LinkedList parseTargetArray(String a){
    StringTokenizer st = new StringTokenizer(a,",");
    LinkedList lst = new LinkedList();
    while(st.hasMoreTokens()){
      lst.add(st.nextToken());
    }
    
    return lst;
  }
  
  // ----------------------------------------------------------------------
  // Will parse the example: 1,2,3
  // ----------------------------------------------------------------------
  public int[] parseIntArray(String a){
    // Each piece is parsed twice: once into an Integer for the list, and again from its string
    // when copied into the array. For "3,5,9" the result is {3, 5, 9}. A non-number throws
    // NumberFormatException, which run() reports with the line number.
    StringTokenizer st = new StringTokenizer(a,",");
    LinkedList lst = new LinkedList();
    while(st.hasMoreTokens())
      lst.add(new Integer(Integer.parseInt(st.nextToken())));
    int b [] = new int[lst.size()];
    for(int i = 0; i < lst.size(); i++)
        b[i] = Integer.parseInt(lst.get(i).toString());
    return b;
  }

  /**
   * Kind codes passed to _getModifyers, which decide which modifier words a declaration may use.
   */
  public static final int _METHOD = 1;
  public static final int _CONSTRUCTOR = 2;
  public static final int _FIELD = 3;
  public static final int _CLASS = 4;

  // ----------------------------------------------------------------------
  // Read the file into memory, skipping blank lines and ';' comment lines.
  // ----------------------------------------------------------------------
  public void _loadCode()
    throws IOException
  {
    String line;
    int lineNum = 0;

    // Load all code, data, imports..etc.
    while((line = _br.readLine()) != null) {
      ++lineNum;
      // Trimming lets comment lines and keywords be indented, and lets exact matches such as
      // ".end" ignore surrounding spaces.
      line = line.trim();
      if(line.length() == 0 || line.charAt(0) == ';')
        continue;
      _code.add(line);
      _lineno.add(new Integer( lineNum ) );
    }
  }

  // ----------------------------------------------------------------------
  // Error checking utility...
  // ----------------------------------------------------------------------
  public void _expected(String instructionName, int expected, int got)
  {
    // expected counts the opcode token too, so the message subtracts one: iadd passes 1 and, when
    // given extra tokens, reports "iadd expects 0 arguments!". Since _error exits, the list holds
    // exactly expected tokens once this returns.
    if ( expected != got) {
      _error(instructionName + " expects " + (expected-1) + " arguments!");
    }
  }

  // ----------------------------------------------------------------------
  // This will decode any escape characters in strings.
  // ----------------------------------------------------------------------
  public String _decodeString(String str)
  {
    StringBuffer buf = new StringBuffer();

    int i;

    // Walks the string once, copying plain characters and turning each backslash sequence into one
    // character. The quotes around an ldc token are still present here, and the caller strips them
    // afterwards.
    for(i = 0; i < str.length(); ++i) {
      char c = str.charAt(i);

      if(c != '\\') {
        buf.append(c);
        continue;
      }

      // A doubled backslash becomes one backslash. A backslash as the very last character makes
      // charAt(i+1) throw StringIndexOutOfBoundsException.
      if(str.charAt(i+1) == '\\') {
        ++i;
        buf.append('\\');
        continue;
      }

      // Moves i onto the character after the backslash, which selects the kind of escape.
      char d = str.charAt(++i);
      char b1;

      // Check for three digit escape
      if('0' <= d && d <= '7') {
        // Up to three octal digits are read, and the third is taken only when the first is 0 to 3,
        // which keeps the value within 0 to 255. For \101 the value is 1*64 + 0*8 + 1 = 65. For
        // \477 only \47 is taken, giving 39, and the final 7 is then copied as a plain character.
        b1 = d;
        int v = Character.digit(d,8);

        // The next character is looked at first and taken only when it is an octal digit; a
        // digit at the very end of the string throws.
        d = str.charAt(i+1);
        if('0' <= d && d <= '7') {
          v = v*8 + Character.digit(d, 8);
          ++i;
          d = str.charAt(i+1);
          if(b1 <= '3' && '0' <= d && d <= '7') {
            v = v*8 + Character.digit(d, 8);
            ++i;
          }
        }

        buf.append((char)v);
        continue;
      }

      // Named escapes map to their control or quote characters. Any other letter after a backslash
      // appends nothing, so the backslash and that letter are both dropped.
      if(d == 'b') {
        buf.append('\b');
      } else if(d == 't') {
        buf.append('\t');
      } else if(d == 'n') {
        buf.append('\n');
      } else if(d == 'f') {
        buf.append('\f');
      } else if(d == 'r') {
        buf.append('\r');
      } else if(d == '\'') {
        buf.append('\'');
      } else if(d == '\"') {
        buf.append('\"');
      } else if(d == '\\') {
        buf.append('\\');
      }
    }

    return(buf.toString());
  }

  // ----------------------------------------------------------------------
  // Breaks the input string into tokens. Whitespace inside a quoted
  // string is kept as part of the token.
  // ----------------------------------------------------------------------
  public LinkedList _tokenizeInstruction(String str)
  {
    // Takes the instruction line and breaks it into pieces, skipping over
    // white space.
    LinkedList list = new LinkedList();
    // mode is 0 outside quotes and 1 inside. Whitespace splits tokens only in mode 0, so ldc "a b"
    // gives the two tokens ldc and "a b".
    StringBuffer buf = new StringBuffer();
    int mode = 0;

    for(int i = 0; i < str.length(); ++i) {
      char c = str.charAt(i);
      if( Character.isWhitespace(c) && mode == 0) {
        if( buf.length() > 0) {
          list.add( buf.toString());
          buf = new StringBuffer();
        }
        continue;
      } else if( Character.isWhitespace(c)) {
        buf.append(c);
        continue;
      } else {
        buf.append(c);
      }
      // An unescaped quote closes the string, while a quote preceded by a backslash leaves mode at
      // 1, so "x\"y" stays one token. The quote characters themselves stay in the token.
      if(c == '\"' && mode == 0) {
        mode = 1;
      } else if(c == '\"' && i-1 >= 0 && str.charAt(i-1) != '\\') {
        mode = 0;
      }
    }

    // Flushes the final token, which has no trailing whitespace to end it. An unterminated quote
    // still yields one token holding the rest of the line.
    if( buf.length() > 0) {
      list.add( buf.toString());
    }

    return( list );
  }

  // ----------------------------------------------------------------------
  // This is the instruction code generator. It takes a instruction string
  // and interprets it as a fragment of java code and writes it out to the
  // class file.
  // ----------------------------------------------------------------------
  public void _codeInstruction( String instruction )
  {
    // Takes the instruction line and breaks it into pieces, skipping over
    // white space.
    LinkedList list = _tokenizeInstruction( instruction );
    // ih is the handle appended by whichever branch matches. The label step at the end binds this
    // line's label to it.
    InstructionHandle ih = null;
    InstructionHandle target = null;

    if(list.size() == 0) {
      _error("Instruction must have an opcode!");
    }

    String lbl = null;
    // A first token that starts with L and ends with a colon is a label: "L4: goto L2" gives lbl
    // "L4" and opcode "goto". A line holding only a label leaves the list empty, so list.get(0)
    // throws and run() reports the line.
    String opcode = list.get(0).toString();

    // Check is this instruction has a label tag
    if(opcode.startsWith("L") && opcode.endsWith(":")) {
      lbl = opcode.substring(0, opcode.length()-1);
      list.remove(0);
      opcode = list.get(0).toString();
    }

    // Optional print statement...
    System.out.print(opcode);
    for(int i = 1; i < list.size(); ++i) {
      System.out.print(" ");
      System.out.print(list.get(i).toString());
    }
    System.out.println();

    // ------------------------------------------
    // fieldref <classname> <fieldname> <type> "$name"
    // ------------------------------------------
    if(opcode.compareTo("fieldref") == 0) {
      // Records the constant-pool index of the field reference under the fifth token, so a later
      // _symTbl lookup of that name yields the index. The NOP gives a label on this line something
      // to bind to.
      _expected(opcode, 5, list.size());

      String classname = list.get(1).toString();
      String name = list.get(2).toString();
      String type = list.get(3).toString();
      String var = list.get(4).toString();
      int index = _cp.addFieldref(classname, name, type);
      _symTbl.put(var, new Integer(index));
      ih = _il.append( new NOP() );

    } else if(opcode.compareTo("fpush") == 0) {
      _expected(opcode, 2, list.size());

      String value_s = list.get(1).toString();
      float value = 0;
      try {
        value = new Float(value_s).floatValue();
      } catch (NumberFormatException e) {
        _error("fpush expects a float constant argument.");
      }
      // PUSH lets BCEL choose the instruction form for the constant, adding a constant-pool entry
      // when the value needs one.
      ih = _il.append( new PUSH(_cp, value));

    } else if(opcode.compareTo("instanceof") == 0) {
      _expected(opcode, 2, list.size());
      String value_s = list.get(1).toString();
      // The argument is a raw constant-pool index, not a class name. checkcast, anewarray and
      // invokedynamic take their operand the same way.
      ih = _il.append(new INSTANCEOF(Integer.parseInt(value_s)));
    } else if(opcode.indexOf("iconst_") == 0) {
      // The suffix after iconst_ is the value: iconst_m1 pushes -1 and iconst_5 pushes 5. A
      // non-numeric suffix throws NumberFormatException, which run() reports. These prefix tests
      // come before the exact "iconst" test, and "iconst" itself does not start with iconst_.
      String number_s = opcode.substring(7);
      if(number_s.equals("m1")){
        ih = _il.append(new PUSH(_cp, -1));
      } else{
        ih = _il.append(new PUSH(_cp, Integer.parseInt(number_s)));
      }
    } else if(opcode.indexOf("dconst_") == 0) {
      // dconst_, lconst_ and fconst_ also take their value from the text after the seven-character
      // prefix, so lconst_1 gives 1.
      String number_s = opcode.substring(7);
      double value = 0;
      try {
        value = new Double(number_s).floatValue();
      } catch (NumberFormatException e) {
        _error(e.getMessage());
      }
      ih = _il.append(new DCONST(value));
    } else if(opcode.indexOf("lconst_") == 0) {
      String number_s = opcode.substring(7);
      long  value = 0;
      try {
        value = new Long(number_s).longValue();
      } catch (NumberFormatException e) {
        _error(e.getMessage());
      }
      ih = _il.append(new LCONST(value));
    } else if(opcode.indexOf("fconst_") == 0) {
      String number_s = opcode.substring(7);
      float value = 0;
      try {
        value = new Float(number_s).floatValue();
      } catch (NumberFormatException e) {
        _error(e.getMessage());
      }
      ih = _il.append(new FCONST(value));
    } else if(opcode.compareTo("iconst") == 0) {
      _expected(opcode, 2, list.size());

      // This form takes the value as a separate token, as in "iconst 1000", and a non-integer
      // argument ends the run through _error.
      String value_s = list.get(1).toString();
      int value = 0;
      try {
        value = Integer.parseInt(value_s);
      } catch (NumberFormatException e) {
        _error("ipush expects an integer constant argument.");
      }
      ih = _il.append( new PUSH(_cp, value));

    } else if(opcode.indexOf("istore_") == 0) {
      // Assumes that the slot is a number!
      String slot = opcode.substring(7);
      // istore_2 stores into slot 2 directly. This prefix test must stay ahead of the exact
      // "istore" test, and "iastore" does not match it.
      ih = _il.append( new ISTORE(Integer.parseInt(slot)));
    } else if(opcode.compareTo("iastore") == 0) {
      ih = _il.append(new IASTORE());
    } else if(opcode.compareTo("istore") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      // The variable name is resolved through _symTbl. The append below runs only when the name
      // was found, because _error exits.
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("istore expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new ISTORE( i.intValue()));

    } else if(opcode.compareTo("fstore") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      // Same name lookup as istore. astore, fload, aload, dstore, dload, lstore and lload resolve
      // their operand the same way.
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("fstore expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new FSTORE( i.intValue()));

    } else if(opcode.startsWith("astore_")) {
      // Assumes that the slot is a number!
      String slot = opcode.substring(7).trim();
      // The slot suffix is trimmed before parsing, so astore_1 stores into slot 1.
      ih = _il.append( new ASTORE(Integer.parseInt(slot)));

    } else if(opcode.compareTo("aastore") == 0) {
      ih = _il.append(new AASTORE());
    } else if(opcode.compareTo("astore") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("astore expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new ASTORE( i.intValue()));

    } else if(opcode.indexOf("iload_") == 0) {
      // Assumes that the slot is a number!
      String slot = opcode.substring(6);
      ih = _il.append( new ILOAD(Integer.parseInt(slot)));
    } else if(opcode.compareTo("pop") == 0) {
      ih = _il.append( new POP());
    } else if(opcode.compareTo("sipush") == 0) {
      _expected(opcode, 2, list.size());
      String value = list.get(1).toString();
      // The cast wraps out-of-range values instead of rejecting them: sipush 40000 becomes -25536.
      ih = _il.append(new SIPUSH((short)Integer.parseInt(value)));
    } else if(opcode.compareTo("bipush") == 0) {
      _expected(opcode, 2, list.size());
      String value = list.get(1).toString();

      // The byte cast wraps as well: bipush 200 pushes -56.
      ih = _il.append(new BIPUSH((byte)Integer.parseInt(value)));
    } else if(opcode.compareTo("iload") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      // Unlike istore, iload takes a literal slot number rather than a variable name. A name here
      // throws NumberFormatException.
      ih = _il.append( new ILOAD(Integer.parseInt(per_s)));

    } else if(opcode.compareTo("fload") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("iload expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new FLOAD( i.intValue()));

    } else if(opcode.compareTo("arraylength") == 0) {
      ih = _il.append( new ARRAYLENGTH());

    } else if(opcode.indexOf("iaload") == 0) {
      // indexOf(...) == 0 is a prefix test, so any opcode starting with iaload or aaload selects
      // these branches. Both are tested before aload_, which neither of them starts with.
      ih = _il.append( new IALOAD());
    } else if(opcode.indexOf("aaload") == 0) {
      ih = _il.append( new AALOAD());
    } else if(opcode.indexOf("aload_") == 0) {

      String slot = opcode.substring(6);
      // aload_0 loads slot 0, which _loadCodeIntoClass maps to "this" in an instance method.
      ih = _il.append( new ALOAD(Integer.parseInt(slot)));

    } else if(opcode.compareTo("aload") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("aload expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new ALOAD(i.intValue()));

    } else if(opcode.compareTo("checkcast") == 0) {
      _expected(opcode, 2, list.size());

      String i_s = list.get(1).toString();

      ih = _il.append( new CHECKCAST(Integer.parseInt(i_s)));

    } else if(opcode.compareTo("tableswitch") == 0) {
      // Needs exactly four tokens: the case list, the label list and the default label, as in
      // "tableswitch 1,2,3 L1,L2,L3 L9". After _expected returns, the size check further down
      // always holds, so def is always set.
      _expected(opcode, 4, list.size());

      // Match values "M1,M2,...MX" : "L1,L2,...LX"
      String v = list.get(1).toString();
   
      // handler array of labels
      String l = list.get(2).toString();
      
      // Generate the actual values here    
      int match[] = parseIntArray(v);
      // Label names are kept as strings because later labels may not be bound yet. They are
      // resolved at .end.
      LinkedList labels = parseTargetArray(l);

      // Append a nop; the table switch is inserted after it when the
      // method's .end is reached.
      TableSwitchContext tsc = new TableSwitchContext();
      tsc.label_list = labels;
      tsc.match = match;
      // The NOP handle serves twice: as ih, so a label on this line binds to the NOP, and as
      // tsc.index, the point after which the switch is inserted.
      ih = tsc.index = _il.append( new NOP());

      // Is a default value listed
      if(list.size() == 4)
        tsc.def = list.get(3).toString();
     
      // The context waits in tsc_list, and _loadCodeIntoClass builds the switch once .end is read.
      tsc_list.add(tsc);

    } else if(opcode.compareTo("iadd") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IADD());
    } else if(opcode.compareTo("iinc") == 0) {
      _expected(opcode, 3, list.size());
      String lv = list.get(1).toString();
      String value = list.get(2).toString();
      // The first four characters of the variable token are dropped and the rest is parsed as the
      // slot, so iinc abcd3 5 adds 5 to slot 3.
      ih = _il.append(new IINC(Integer.parseInt(lv.substring(4)),Integer.parseInt(value)));
    } else if(opcode.compareTo("isub") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new ISUB());
    } else if(opcode.compareTo("imul") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IMUL());
    } else if(opcode.compareTo("idiv") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IDIV());
    } else if(opcode.compareTo("ineg") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new INEG());
    } else if(opcode.compareTo("irem") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IREM());
    } else if(opcode.compareTo("ixor") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IXOR());
    } else if(opcode.compareTo("iand") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IAND());
    } else if(opcode.compareTo("ior") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IOR());
    } else if(opcode.compareTo("i2b") == 0) {
      _expected(opcode, 1, list.size());
      // I2B comes from InstructionConstants as a shared instance rather than a new object. The
      // "this" and "dup" branches below use constants of the same kind.
      ih = _il.append(I2B);
    } else if(opcode.compareTo("i2c") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new I2C());
    } else if(opcode.compareTo("i2d") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new I2D());
    } else if(opcode.compareTo("i2f") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new I2F());
    } else if(opcode.compareTo("i2l") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new I2L());
    } else if(opcode.compareTo("i2s") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new I2S());
    } else if(opcode.compareTo("d2f") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new D2F());
    } else if(opcode.compareTo("d2i") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new D2I());
    } else if(opcode.compareTo("d2l") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new D2L());
    } else if(opcode.compareTo("dadd") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new DADD());
    } else if(opcode.compareTo("dpush") == 0) {
      _expected(opcode, 2, list.size());

      String value_s = list.get(1).toString();
      double value = 0;
      try {
        // dpush, lpush and fpush send their constants through PUSH, which may add a constant-pool
        // entry for the value.
        value = new Double(value_s).doubleValue();
      } catch (NumberFormatException e) {
        _error("dpush expects a double constant argument.");
      }
      ih = _il.append( new PUSH(_cp, value));

    } else if(opcode.compareTo("ddiv") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new DDIV());
    } else if(opcode.compareTo("dstore") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("dstore expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new DSTORE( i.intValue()));

    } else if(opcode.compareTo("dload") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("dload expects a variable argument, \"" + per_s  + "\" not found!");
      }
      ih = _il.append( new DLOAD( i.intValue()));
    } else if(opcode.compareTo("dmul") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new DMUL());
    } else if(opcode.compareTo("fmul") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new FMUL());
    } else if(opcode.compareTo("dneg") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new DNEG());
    } else if(opcode.compareTo("drem") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new DREM());
    } else if(opcode.compareTo("dreturn") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new DRETURN());
    } else if(opcode.compareTo("ireturn") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new IRETURN());
    } else if(opcode.compareTo("dsub") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new DSUB());
    } else if(opcode.compareTo("fsub") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new FSUB());
    } else if(opcode.compareTo("f2d") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new F2D());
    } else if(opcode.compareTo("f2i") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new F2I());
    } else if(opcode.compareTo("f2l") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new F2L());
    } else if(opcode.compareTo("fadd") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new FADD());
    } else if(opcode.compareTo("fdiv") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new FDIV());
    } else if(opcode.compareTo("l2d") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new L2D());
    } else if(opcode.compareTo("l2f") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new L2F());
    } else if(opcode.compareTo("l2i") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new L2I());
    } else if(opcode.compareTo("ladd") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LADD());
    } else if(opcode.compareTo("land") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LAND());
    } else if(opcode.compareTo("lpush") == 0) {
      _expected(opcode, 2, list.size());

      String value_s = list.get(1).toString();
      long value = 0;
      try {
        value = new Long(value_s).longValue();
      } catch (NumberFormatException e) {
        _error("lpush expects a long constant argument.");
      }
      ih = _il.append( new PUSH(_cp, value));

    } else if(opcode.compareTo("lstore") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("lstore expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new LSTORE( i.intValue()));

    } else if(opcode.compareTo("lload") == 0) {
      _expected(opcode, 2, list.size());

      String per_s = list.get(1).toString();
      Integer i = (Integer)_symTbl.get(per_s);

      if( i == null ) {
        _error("lload expects a variable argument, \"" + per_s  + "\" not found!");
      }

      ih = _il.append( new LLOAD( i.intValue()));

    } else if(opcode.compareTo("ldiv") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LDIV());
    } else if(opcode.compareTo("lmul") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LMUL());
    } else if(opcode.compareTo("lneg") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LNEG());
    } else if(opcode.compareTo("lor") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LOR());
    } else if(opcode.compareTo("lrem") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LREM());
    } else if(opcode.compareTo("lreturn") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LRETURN());
    } else if(opcode.compareTo("lsub") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LSUB());
    } else if(opcode.compareTo("lxor") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new LXOR());
    } else if(opcode.compareTo("ldc_w") == 0) {
      _expected(opcode, 2, list.size());

      String str = list.get(1).toString();
      // The token must start and end with a quote. Escapes are decoded first, then substring drops
      // the first and last characters, the quotes, so "a\tb" becomes a, tab, b. ldc and ldc_w are
      // handled identically.
      if(str.charAt(0) != '\"' || str.charAt(str.length()-1) != '\"') {
        _error("Bad string constant!");
      }

      str = _decodeString(str);
      str = str.substring(1,str.length()-1);
      ih = _il.append( new PUSH(_cp, str ));

    } else if(opcode.compareTo("ldc") == 0) {
      _expected(opcode, 2, list.size());

      String str = list.get(1).toString();
      if(str.charAt(0) != '\"' || str.charAt(str.length()-1) != '\"') {
        _error("Bad string constant!");
      }

      str = _decodeString(str);
      str = str.substring(1,str.length()-1);
      ih = _il.append( new PUSH(_cp, str ));

    } else if(opcode.compareTo("putstatic") == 0) {
      _expected(opcode, 4, list.size());

      String classname = list.get(1).toString();
      String fieldname = list.get(2).toString();
      String type = list.get(3).toString();

      // The type token is stored as the field's signature in the pool, so it must already be a
      // descriptor such as I, not a Java type name. getstatic, getfield and putfield use their
      // type token the same way.
      int index = _cp.addFieldref(classname, fieldname, type);
      ih = _il.append(new PUTSTATIC(index));

    } else if(opcode.compareTo("getstatic") == 0) {
      _expected(opcode, 4, list.size());

      String classname = list.get(1).toString();
      String fieldname = list.get(2).toString();
      String type = list.get(3).toString();

      int index = _cp.addFieldref(classname, fieldname, type);
      ih = _il.append(new GETSTATIC(index));

    } else if(opcode.compareTo("newarray") == 0) {
      _expected(opcode, 2, list.size());
      String value = list.get(1).toString();
      // The argument is the numeric array type code, cast to byte.
      ih = _il.append(new NEWARRAY((byte)Integer.parseInt(value)));
    } else if(opcode.compareTo("invokeinterface") == 0) {
      _expected(opcode, 5, list.size());

      String classname = list.get(1).toString();
      String name = list.get(2).toString();
      String type = list.get(3).toString();
      String size = list.get(4).toString();

      // The fourth argument is the count that BCEL's INVOKEINTERFACE constructor requires
      // alongside the interface method reference.
      ih = _il.append(new INVOKEINTERFACE(_cp.addInterfaceMethodref(classname, name, type),
            Integer.parseInt(size)));

    } else if(opcode.compareTo("invokevirtual") == 0) {
      _expected(opcode, 5, list.size());

      String classname = list.get(1).toString();
      String name = list.get(2).toString();
      String type = list.get(3).toString();

      // Five tokens are required, but only the class, name and signature are read, and the fourth
      // argument is ignored. invokespecial and invokestatic follow the same rule.
      ih = _il.append(new INVOKEVIRTUAL(_cp.addMethodref(classname, name, type)));

    } else if(opcode.compareTo("invokedynamic") == 0) {
      _expected(opcode, 2, list.size());
      String value = list.get(1).toString();
      ih = _il.append(new INVOKEDYNAMIC(Integer.parseInt(value)));
    } else if(opcode.compareTo("invokespecial") == 0) {
      _expected(opcode, 5, list.size());

      ih = _il.append(new INVOKESPECIAL(_cp.addMethodref( list.get(1).toString(),
              list.get(2).toString(), list.get(3).toString() ) ));

    } else if(opcode.compareTo("invokestatic") == 0) {
      _expected(opcode, 5, list.size());

      ih = _il.append(new INVOKESTATIC(_cp.addMethodref( list.get(1).toString(),
              list.get(2).toString(), list.get(3).toString() ) ));

    } else if(opcode.compareTo("getfield") == 0) {
      _expected(opcode, 4, list.size());

      String classname = list.get(1).toString();
      String name = list.get(2).toString();
      String type = list.get(3).toString();

      int index = _cp.addFieldref(classname, name, type);
      ih = _il.append( new GETFIELD(index) );

    } else if(opcode.compareTo("putfield") == 0) {
      _expected(opcode, 4, list.size());

      String classname = list.get(1).toString();
      String name = list.get(2).toString();
      String type = list.get(3).toString();

      int index = _cp.addFieldref(classname, name, type);
      ih = _il.append( new PUTFIELD(index) );

    } else if(opcode.compareTo("areturn") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new ARETURN());
    } else if(opcode.compareTo("return") == 0) {
      _expected(opcode, 1, list.size());
      ih = _il.append(new RETURN());
    } else if(opcode.compareTo("anewarray") == 0) {
      _expected(opcode, 2, list.size());

      String i_s = list.get(1).toString();
      ih = _il.append(new ANEWARRAY(Integer.parseInt(i_s)));

    } else if(opcode.compareTo("new_op") == 0) {
      _expected(opcode, 2, list.size());

      String strClassName = list.get(1).toString();

      // new_op takes a class name, and addClass creates or reuses its constant-pool entry.
      // anewarray, by contrast, takes a raw index.
      int classref = _cp.addClass( strClassName );

      ih = _il.append( new NEW(classref) );

    } else if( opcode.compareTo("this") == 0 ) {
      ih = _il.append( THIS );
    } else if( opcode.compareTo("ishr") == 0 ){
      ih = _il.append( new ISHR() );
    } else if( opcode.compareTo("dup_x1") == 0 ){
      ih = _il.append( new DUP_X1() );
    } else if( opcode.compareTo("dup") == 0 ) {
      ih = _il.append(  DUP );

    } else if( opcode.compareTo("goto") == 0 ) {
      _expected( opcode, 2, list.size() );

      // A label already in _gotoTbl lies behind this point, so the branch gets its target now.
      // Otherwise the branch is appended with a null target and queued under the label in _nullTbl
      // until that label is bound. Every conditional branch below follows the same pattern.
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        GOTO go = new GOTO(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new GOTO(target) );
      }

    } else if( opcode.compareTo("ifnonnull") == 0 ) {
      _expected( opcode, 2, list.size() );

      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IFNONNULL go = new IFNONNULL(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IFNONNULL(target) );
      }
    } else if( opcode.compareTo("ifne") == 0 ) {
      _expected( opcode, 2, list.size() );

      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IFNE go = new IFNE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IFNE(target) );
      }
    } else if( opcode.compareTo("ifge") == 0 ) {
      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IFGE go = new IFGE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IFGE(target) );
      }
    } else if( opcode.compareTo("ifle") == 0 ) {
      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IFLE go = new IFLE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IFLE(target) );
      }
    } else if( opcode.compareTo("iflt") == 0 ) {
      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IFLT go = new IFLT(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IFLT(target) );
      }
    } else if( opcode.compareTo("ifnull") == 0 ) {
      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IFNULL go = new IFNULL(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IFNULL(target) );
      }
    } else if( opcode.compareTo("ifeq") == 0 ) {
      _expected( opcode, 2, list.size() );

      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IFEQ go = new IFEQ(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IFEQ(target) );
      }
    } else if( opcode.compareTo("if_icmplt") == 0 ) {

      _expected( opcode, 2, list.size() );

      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPLT go = new IF_ICMPLT(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPLT(target) );
      }
    } else if( opcode.compareTo("if_icmple") == 0 ) {

      _expected( opcode, 2, list.size() );

      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPLE go = new IF_ICMPLE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPLE(target) );
      }
    } else if( opcode.compareTo("if_icmpne") == 0 ) {

      _expected( opcode, 2, list.size() );

      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPNE go = new IF_ICMPNE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPNE(target) );
      }
    } else if( opcode.compareTo("if_icmpge") == 0 ) {

      _expected( opcode, 2, list.size() );

      // Only this branch trims the label. The tokens already contain no whitespace, so the result
      // is the same as in the other branches.
      String lb = list.get(1).toString().trim();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPGE go = new IF_ICMPGE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPGE(target) );
      }
    } else if( opcode.compareTo("if_icmpgt") == 0 ) {

      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPGT go = new IF_ICMPGT(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPGT(target) );
      }
    } else if( opcode.compareTo("if_icmplteq") == 0 ) {

      // if_icmplteq, if_icmpgteq and if_icmpneq are alternate spellings that emit IF_ICMPLE,
      // IF_ICMPGE and IF_ICMPNE.
      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPLE go = new IF_ICMPLE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPLE(target) );
      }
    } else if( opcode.compareTo("if_icmpgteq") == 0 ) {

      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPGE go = new IF_ICMPGE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPGE(target) );
      }
    } else if( opcode.compareTo("if_icmpeq") == 0 ) {

      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPEQ go = new IF_ICMPEQ(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPEQ(target) );
      }
    } else if( opcode.compareTo("if_icmpneq") == 0 ) {

      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ICMPNE go = new IF_ICMPNE(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ICMPNE(target) );
      }
    } else if( opcode.compareTo("if_acmpeq") == 0 ) {
      _expected( opcode, 2, list.size() );
      String lb = list.get(1).toString();
      target = (InstructionHandle)_gotoTbl.get(lb);
      if(target == null) {
        IF_ACMPEQ go = new IF_ACMPEQ(null);
        ih = _il.append(go);
        LinkedList ll = (LinkedList)_nullTbl.get(lb);
        if(ll == null) {
          ll = new LinkedList();
        }
        ll.add(go);
        _nullTbl.put(lb,ll);
      } else {
        ih = _il.append( new IF_ACMPEQ(target) );
      }
    } else if( opcode.compareTo("nop") == 0 ) {
      ih = _il.append(new NOP());
    } else if( opcode.compareTo("aconst_null") == 0 ){
      ih = _il.append(new ACONST_NULL());
    } else {
      // An unknown opcode stops the whole run through _error.
      _error("Unknown instruction: " + opcode );
    }

    // A label is bound only when the labelled line emitted an instruction; a labelled
    // "tableswitch" line binds it to the NOP placed just before the switch.
    if(lbl != null && ih != null) {
      // Resolve forward branches that were waiting for this label
      LinkedList ll = (LinkedList)_nullTbl.get(lbl);
      // Every branch queued for this label gets the new handle. The list stays in _nullTbl, so if
      // the same label is bound again later in the method, those branches are repointed at the
      // newer handle, and _gotoTbl keeps only the latest one.
      if(ll != null) {
        Iterator it = ll.iterator();
        while(it.hasNext()) {
          BranchInstruction bi = (BranchInstruction)it.next();
          bi.setTarget(ih);
        }
      }
      _gotoTbl.put(lbl,ih);
    }
  }

  /**
   * Handler with the same effect as the fieldref branch of _codeInstruction, except that the
   * appended handle goes to lastHandle instead of being bound to a label.
   */
  public class fieldref extends MyCode {
    public void run(LinkedList i){
      _expected("fieldref", 5, i.size());

      String classname = i.get(1).toString();
      String name = i.get(2).toString();
      String type = i.get(3).toString();
      String var = i.get(4).toString();
      int index = _cp.addFieldref(classname, name, type);
      _symTbl.put(var, new Integer(index));
      lastHandle = _il.append( new NOP() );
    }
  }

  public class fpush extends MyCode {
    public void run(LinkedList i){
      _expected("fpush", 2, i.size());

      String value_s = i.get(1).toString();
      float value = 0;
      try {
        value = new Float(value_s).floatValue();
      } catch (NumberFormatException e) {
        _error("fpush expects a float constant argument.");
      }
      lastHandle = _il.append( new PUSH(_cp, value));
    }
  }

  /**
   * Like the invokevirtual branch, this requires five tokens but reads only the first three
   * arguments.
   */
  public class invokevirtual extends MyCode {
    public void run(LinkedList i){
      _expected("invokevirtual", 5, i.size());

      String classname = i.get(1).toString();
      String name = i.get(2).toString();
      String type = i.get(3).toString();

      lastHandle = _il.append(new INVOKEVIRTUAL(_cp.addMethodref(classname, name, type)));
    
    }
  }

  public class invokeinterface extends MyCode {
    public void run(LinkedList i){
      _expected("invokeinterface", 5, i.size());

      String classname = i.get(1).toString();
      String name = i.get(2).toString();
      String type = i.get(3).toString();
      String size = i.get(4).toString();

      lastHandle = _il.append(new INVOKEINTERFACE(_cp.addInterfaceMethodref(classname, name, type),
            Integer.parseInt(size)));
    }
  }

  public class invokestatic extends MyCode {
    public void run(LinkedList i){
      _expected("invokestatic", 5, i.size());
      lastHandle = _il.append(new INVOKESTATIC(_cp.addMethodref( i.get(1).toString(), 
              i.get(2).toString(), i.get(3).toString() ) ));
    }
  }

  public class invokespecial extends MyCode {
    public void run(LinkedList i){
      _expected("invokespecial", 5, i.size());
      lastHandle = _il.append(new INVOKESPECIAL(_cp.addMethodref( i.get(1).toString(), 
              i.get(2).toString(), i.get(3).toString() ) ));
    }
  }

  public class invokedynamic extends MyCode {
    public void run(LinkedList i){
      _expected("invokedynamic", 2, i.size());
      String value = i.get(1).toString();
      lastHandle = _il.append(new INVOKEDYNAMIC(Integer.parseInt(value)));

    }
  }

  /**
   * Handler for instanceof, whose operand is a raw constant-pool index.
   */
  public class Instanceof extends MyCode{
    public void run(LinkedList i){
      _expected("instanceof",2,i.size());
      String s = i.get(1).toString();
      lastHandle = _il.append(new INSTANCEOF(Integer.parseInt(s)));
    }
  }

  public class iconst extends MyCode {
    public void run(LinkedList i){
      _expected("iconst", 2, i.size());

      String value_s = i.get(1).toString();
      int value = 0;
      try {
        value = Integer.parseInt(value_s);
      } catch (NumberFormatException e) {
        _error("ipush expects an integer constant argument.");
      }
      lastHandle = _il.append( new PUSH(_cp, value));
    }
  }

  /**
   * Array store handlers take no operand and do not check the token count.
   */
  public class iastore extends MyCode {
    public void run(LinkedList i){
       lastHandle = _il.append(new IASTORE());
    }
  }

  public class istore extends MyCode {
    public void run(LinkedList i){
      _expected("istore", 2, i.size());

      String per_s = i.get(1).toString();
      // Same symbol-table lookup as the istore branch. ii is used only after _error has had its
      // chance to exit on an unknown name.
      Integer ii = (Integer)_symTbl.get(per_s);

      if( ii == null ) {
        _error("istore expects a variable argument, \"" + per_s  + "\" not found!");
      }

      lastHandle = _il.append( new ISTORE( ii.intValue()));
    }
  }

  public class fstore extends MyCode {
    public void run(LinkedList i){
      _expected("fstore", 2, i.size());

      String per_s = i.get(1).toString();

      Integer ii = (Integer)_symTbl.get(per_s);

      if( ii == null ) {
        _error("fstore expects a variable argument, \"" + per_s  + "\" not found!");
      }

      lastHandle = _il.append( new FSTORE( ii.intValue()));
    }
  }

  public class aastore extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new AASTORE());
    }
  }

  public class Pop extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append( new POP());
    }
  }

  public class sipush extends MyCode {
    public void run(LinkedList i){
      _expected("sipush", 2, i.size());
      String value = i.get(1).toString();
      lastHandle = _il.append(new SIPUSH((short)Integer.parseInt(value)));
    }
  }

  public class bipush extends MyCode {
    public void run(LinkedList i){
      _expected("bipush", 2, i.size());
      String value = i.get(1).toString();
      lastHandle = _il.append(new BIPUSH((byte)Integer.parseInt(value)));
    }
  }

  public class iload extends MyCode {
    public void run(LinkedList i){
      _expected("iload", 2, i.size());
      String per_s = i.get(1).toString();
      // Takes a literal slot number, matching the iload branch rather than the name lookups used
      // by fload.
      lastHandle = _il.append( new ILOAD(Integer.parseInt(per_s)));
    }
  }

  public class fload extends MyCode {
    public void run(LinkedList i){
      _expected("fload", 2, i.size());

      String per_s = i.get(1).toString();
      Integer ii = (Integer)_symTbl.get(per_s);

      if( ii == null ) {
        _error("iload expects a variable argument, \"" + per_s  + "\" not found!");
      }

      lastHandle = _il.append( new FLOAD( ii.intValue()));
    }
  }

  public class iaload extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append( new IALOAD());
    }
  }

  public class aaload extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append( new AALOAD());
    }
  }

  public class checkcast extends MyCode {
    public void run(LinkedList i){
      _expected("checkcast", 2, i.size());
      String c = i.get(1).toString();
      lastHandle = _il.append( new CHECKCAST(Integer.parseInt(c)));
    }
  }

  public class tableswitch extends MyCode {
   public void run(LinkedList i){
      _expected("tableswitch", 4, i.size());

      // Match values "M1,M2,...MX" : "L1,L2,...LX"
      String v = i.get(1).toString();
   
      // handler array of labels
      String l = i.get(2).toString();
      
      // Generate the actual values here    
      int match[] = parseIntArray(v);
      LinkedList target = parseTargetArray(l);

      // Append a nop; the table switch is inserted after it when the
      // method's .end is reached.
      TableSwitchContext tsc = new TableSwitchContext();
      tsc.label_list = target;
      tsc.match = match;
      // As in the tableswitch branch, the placeholder NOP handle is stored both in lastHandle and
      // in tsc.index.
      lastHandle = tsc.index = _il.append( new NOP());

      // Is a default value listed
      if(i.size() == 4)
        tsc.def = i.get(3).toString();
     
      tsc_list.add(tsc);
   }
  }

  public class iadd extends MyCode {
    public void run(LinkedList i){
      _expected("iadd", 1, i.size());
      lastHandle = _il.append(new IADD());
    }
  }

  public class iinc extends MyCode {
    public void run(LinkedList i){
      _expected("iinc", 3, i.size());
      String lv = i.get(1).toString();
      String value = i.get(2).toString();
      // The slot is parsed from the fifth character of the variable token onward, as in the iinc
      // branch.
      lastHandle = _il.append(new IINC(Integer.parseInt(lv.substring(4)),Integer.parseInt(value)));
    }
  }

  public class isub extends MyCode {
    public void run(LinkedList i){
      // From isub on, the handlers skip _expected, so extra tokens on the line are ignored, unlike
      // the matching branches of _codeInstruction.
      lastHandle = _il.append(new ISUB());
    }
  }

  public class imul extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new IMUL());
    }
  }

  public class idiv extends MyCode {
    public void run(LinkedList l){
      lastHandle = _il.append(new IDIV());
    }
  }

  public class ineg extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new INEG());
    }
  }

  public class irem extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new IREM());
    }
  }

  public class ixor extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new IXOR());
    }
  }

  public class iand extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new IAND());
    }
  }

  public class ior extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new IOR());
    }
  }

  public class i2b extends MyCode {
    public void run(LinkedList i){
      // I2B is the shared constant from InstructionConstants.
      lastHandle = _il.append(I2B);
    }
  }

  public class i2c extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new I2C());
    }
  }

  public class i2d extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new I2D());
    }
  }

  public class i2f extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new I2F());
    }
  }

  public class i2l extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new I2L());
    }
  }

  public class i2s extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new I2S());
    }
  }

  public class d2f extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new D2F());
    }
  }

  public class d2i extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new D2I());
    }
  }

  public class d2l extends MyCode {
    public void run(LinkedList i){
      lastHandle = _il.append(new D2L());
    }
  }

  // Base class of the per-instruction handlers
  public class MyCode {
    /**
     * Does nothing. Each handler overrides run and receives the tokenized line with the opcode
     * first.
     */
    public void run(LinkedList i){}
  }

  // Declares a local variable from a "<type name> <id>" line of the .data section
  public void _codeData(String line)
  {
    // Splits on single spaces only, which is enough because lines are already trimmed. A tab
    // between the two words leaves one token and triggers the error below.
    StringTokenizer st = new StringTokenizer(line, " ");
    LinkedList list = new LinkedList();
    while(st.hasMoreTokens()) {
      list.add(st.nextToken());
    }

    if(list.size() != 2) {
      _error("Data can only be: <type name> <id>");
    }

    String typeName = list.get(0).toString();
    String varName = list.get(1).toString();
    
    // Names starting with global_ also get no _symTbl entry, so istore or aload by that name
    // reports it as not found.
    if(varName.startsWith("global_")) {
      return;  // Globals are not declared as locals
    }

    // Because _symTbl starts from a copy of _clsTbl plus the argument names, a local may not reuse
    // an argument name or a class field name.
    if( _symTbl.get(varName) != null ) {
      _error(varName+": is in already in the symbol table.");
    }

    // addLocalVariable assigns the next free slot in _mg, and long and double take two slots.
    if(typeName.compareTo("int") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.INT, null, null);
    } else if(typeName.compareTo("float") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.FLOAT, null, null);
    } else if(typeName.compareTo("double") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.DOUBLE, null, null);
    } else if(typeName.compareTo("long") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.LONG, null, null);
    } else if(typeName.compareTo("short") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.SHORT, null, null);
    } else if(typeName.compareTo("char") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.CHAR, null, null);
    } else if(typeName.compareTo("boolean") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.BOOLEAN, null, null);
    } else if(typeName.compareTo("byte") == 0) {
      _lg = _mg.addLocalVariable(varName, Type.BYTE, null, null);
    } else {
      // Any other type word is treated as a class name through ObjectType.
      _lg = _mg.addLocalVariable(varName, new ObjectType(typeName), null, null);
    }

    int index = _lg.getIndex();
    // This slot number is what istore, aload and the other name-based load and store branches look
    // up.
    _symTbl.put(varName, new Integer(index));
  }

  public void _error(String str)
  {
      // Never returns. It prints the source line number of the line last read and exits with
      // status 1, so code after an _error call runs only when the check passed.
      System.err.println("line number: " + ((Integer)_lineno.get(_linenoIndex)).intValue());
      System.err.println( str );
      System.exit(1);
  }

  // ----------------------------------------------------------------------
  // This loads all of the instruction into the class
  // ----------------------------------------------------------------------
  public void _loadCodeIntoClass()
  {
    // Counts .field blocks, so each field name gets its 0-based order in _clsTbl.
    int fieldIndex = 0;
    Iterator it = _code.iterator();

    // Skip past the class header lines
    int headerLine = 0;
    // The first six lines are the class header already consumed by run(); _linenoIndex is not
    // advanced here, since run() already moved it past them.
    while ( it.hasNext() && headerLine < 6) {
      String line = it.next().toString();
      System.out.println("line1: " + line);
      ++headerLine;
    }

    // Seeds _symTbl with the class fields known so far. Each .method replaces it with a fresh
    // copy.
    _symTbl = new Hashtable(_clsTbl);
    while ( it.hasNext() ) {
      String line = it.next().toString();
      System.out.println("line2: " + line);
      // Keeps _linenoIndex equal to this line's index in _code. run() leaves it at 5, so the first
      // line after the header gets index 6, matching _lineno.
      ++_linenoIndex;

      // .method <name of function>
      // .maxStack <n>
      // .access public
      // .modifyers static
      // .signature <signature; (I)V>
      // .args variable
      // .data
      // <declarations>
      // .code
      // <instructions>
      // .end
      if( line.indexOf(".method ") == 0 ) {
        // Label and symbol state is per method, so the same label names can be used again in
        // another method without clashing.
        _symTbl = new Hashtable( _clsTbl );
        _gotoTbl = new Hashtable( );
        _nullTbl = new Hashtable( );

        int idx = line.indexOf(' ');
        if( idx < 0 ) _error("Expected method name!");

        // Everything after the first space is the method name: ".method main" gives main. The next
        // five lines are read by position, and only the text after their first space is used, so
        // their keywords are not checked.
        String methodName = line.substring(idx).trim();

        if(!it.hasNext()) _error("Expected: .maxStack");

        line = it.next().toString();
        ++_linenoIndex;

        idx = line.indexOf(' ');
        if( idx < 0 ) _error("Expected integer for maxStack method opiton!");

        try {
          // The value is parsed only to validate it and is then discarded. setMaxStack computes
          // the real maximum after the code is appended.
          Integer.parseInt(line.substring(idx).trim());
        } catch (NumberFormatException nfe) {
          _error(".maxStack must have an integer argument!");
        }

        if( !it.hasNext() ) _error("Expected: .access");

        line = it.next().toString();
        ++_linenoIndex;
        idx = line.indexOf(' ');
        String access = "";
        if(idx < 0) {
          access = "";
        } else {
          access = line.substring(idx).trim();
        }

        if(!it.hasNext()) _error("Expected .modifyers");

        line = it.next().toString();
        ++_linenoIndex;
        idx = line.indexOf(' ');
        String modifyersName = "";
        if(idx < 0) {
          modifyersName = "";  
        } else {
          modifyersName= line.substring(idx).trim();
        }

        // An empty access word or modifier list is allowed and adds no flags for that part.
        int modifyers = _getModifyers(access, modifyersName, asm._METHOD );

        if( !it.hasNext() ) _error("Expected: .signature");

        line = it.next().toString();
        ++_linenoIndex;
        idx = line.indexOf(' ');
        if(idx < 0) _error("Expected: method signature");

        String methodSig = line.substring(idx).trim();

        Type returnType;
        Type []argTypes;

        // Decode the signature string
        returnType = Type.getReturnType(methodSig);
        // The signature is a JVM descriptor: "(IJ)V" gives return type void and argument types int
        // and long.
        argTypes = Type.getArgumentTypes(methodSig);

        if(!it.hasNext()) _error("Expected: .args");
        line = it.next().toString();
        ++_linenoIndex;
        idx = line.indexOf(' ');
        String args = "";
        if(idx < 0) {
          args = "";
        } else {
          args = line.substring(idx).trim();
        }
        // Argument names may be separated by spaces or commas, and they are matched to argTypes by
        // position.
        StringTokenizer st = new StringTokenizer(args, " ,");
        LinkedList lst = new LinkedList();
        while( st.hasMoreTokens() ) {
          lst.add(st.nextToken());
        }

        String []argnames = new String[lst.size()];
        int slot = 0;
        for(int i = 0; i < argnames.length; ++i) {
          argnames[i] = lst.get(i).toString();
          // Static methods number arguments from slot 0; instance methods reserve slot 0 for
          // "this", so the first argument is slot 1. A long or double argument takes two slots.
          if((modifyers & Constants.ACC_STATIC) == Constants.ACC_STATIC) {
            _symTbl.put(argnames[i], new Integer(slot));
          } else {
            _symTbl.put(argnames[i], new Integer(slot+1));
          }
          // getSize is 2 for long and double and 1 otherwise. For a static "(IJI)V" with names
          // a,b,c the slots are a=0, b=1, c=3. The instance form gives 1, 2 and 4, with this at 0.
          slot += argTypes[i].getSize();
        }

        if((modifyers & Constants.ACC_STATIC) != Constants.ACC_STATIC) {
          _symTbl.put("this", new Integer(0));
        }

        // Progress message on standard error naming the method being assembled.
        System.err.println(_className + "." + methodName + "()");

        _il = new InstructionList();
        // _mg is built around the new _il, so every instruction appended to _il while this block
        // runs belongs to this method.
        _mg = new MethodGen( modifyers, returnType, argTypes, argnames,
            methodName, _className, _il, _cp);

        if(!it.hasNext()) _error("Expected: .data");

        line = it.next().toString();
        ++_linenoIndex;
        // A .data line must follow .args even when no locals are declared. Any other line here is
        // consumed, and the method is added with an empty instruction list.
        if(line.compareTo(".data") == 0) {
          while( it.hasNext() ) {
            line = it.next().toString();
            ++_linenoIndex;
            // Lines between .data and .code are declarations, and lines between .code and .end are
            // instructions.
            if(line.compareTo(".code") == 0) {
              while( it.hasNext() ) {
                line = it.next().toString();
                ++_linenoIndex;

                if(line.compareTo(".end") == 0){
                  Object last_insert = null;

                  // Build the pending table switches now that all labels are known
                  for(int i = 0; i < tsc_list.size(); i++){
                    TableSwitchContext tsc = (TableSwitchContext)tsc_list.get(i);
                    if(tsc != null){
                      tsc.target = new InstructionHandle[tsc.label_list.size()];
                      for(int j = 0; j < tsc.label_list.size(); j++){
                        String label = tsc.label_list.get(j).toString();
                        // All labels of the method are bound by now, so forward and backward case
                        // labels resolve alike. A label that was never defined gives a null
                        // target.
                        InstructionHandle ih = (InstructionHandle)_gotoTbl.get(label);
                        tsc.target[j] = ih;
                      }
                      
                      // A default label that is absent from _gotoTbl also yields null here.
                      tsc.tableswitch = 
                        new TABLESWITCH(tsc.match,tsc.target,(InstructionHandle)_gotoTbl.get(tsc.def));

                      // The switch goes right after the placeholder NOP, so it sits where the
                      // tableswitch line appeared in the source and a label on that line reaches it.
                      _il.append(tsc.index, tsc.tableswitch);
                    }
                  }

                  tsc_list = new LinkedList();
                  break;
                }

                _codeInstruction( line );
              }

              // Leaves the .data loop once .end has been handled or the lines run out.
              break;
            }

            _codeData( line );
          }
        }

        // setMaxStack computes the maximum stack depth from the finished instruction list before
        // the method is built and added to the class.
        _mg.setMaxStack();
        _cg.addMethod(_mg.getMethod());

      // Field format
      //   .field <name>
      //   .access <public|private|protected>
      //   .modifyers <static|final|strict|synchronized|transient|volatile>
      //   .type <deceleration name>
      } else if( line.indexOf(".field ") == 0 ) {
        int idx = line.indexOf(' ');
        if( idx < 0 )
          _error("Expected filed name!");

        // The field name is the text after the first space. The next three lines are read by
        // position, as in the method header.
        String classFieldName = line.substring(idx+1).trim();
        if(!it.hasNext())
          _error("Expected .access");

        line = it.next().toString();
        ++_linenoIndex;
        idx = line.indexOf(' ');
        String access = "";
        if(idx < 0) {
          access = "";
        } else {
          access = line.substring(idx).trim();
        }
        if(!it.hasNext())
          _error("Expected .modifyers");

        line = it.next().toString();
        ++_linenoIndex;
        idx = line.indexOf(' ');
        String modifyersName = "";
        if(idx < 0) {
          modifyersName = "";  
        } else {
          modifyersName= line.substring(idx).trim();
        }

        int modifyers = _getModifyers(access, modifyersName, asm._FIELD );

        if( !it.hasNext() )
          _error("Expected: .type");

        line = it.next().toString();
        ++_linenoIndex;
        idx = line.indexOf(' ');
        if(idx < 0) {
          _error("Expected a type name!");
        }
        String type = line.substring(idx).trim();
        // The field is numbered as it is read, so only methods that come after it see it in their
        // _symTbl.
        _clsTbl.put(classFieldName, new Integer(fieldIndex) );
        ++fieldIndex;
        
        // Type.getType needs a descriptor, so the written type goes through toASM first.
        Type t = Type.getType(toASM(type));

        FieldGen fg = new FieldGen(modifyers, t, classFieldName, _cp );
        _cg.addField( fg.getField() );

      } else {
        _error("expected .method or .field got: "+line);
      }

    }
    System.out.println("done...");
  }

  // -------------------------------------------------------
  //
  // This function translates a type name to a java signature.
  // For example:
  //   int -> I
  //   long -> J
  //   char -> C
  //   boolean-> Z
  //   byte -> B
  //   short -> S
  //   int[] -> [I
  //   java.lang.Integer -> Ljava/lang/Integer;
  //
  public static String toASM( String sig ) {
    String asm;

    if(sig.equals("int")) {
      asm = "I";
    }else if(sig.equals("float")){
      asm = "F";
    } else if(sig.equals("long")) {
      asm = "J";
    } else if(sig.equals("double")) {
      asm = "D";
    } else if(sig.equals("char")) {
      asm = "C";
    } else if(sig.equals("boolean")) {
      asm = "Z";
    } else if(sig.equals("byte")) {
      asm = "B";
    } else if(sig.equals("short")) {
      asm = "S";
    } else if(sig.endsWith("[]")) {
      // Each trailing [] adds one [ and recurses on the rest: double[][] gives "[" + "[" + "D",
      // that is [[D.
      asm = "["+toASM(sig.substring(0, sig.length()-2));
    } else {
      // Anything else is taken as a class name: dots become slashes, and the result is wrapped in
      // L and ;.
      asm = "L"+sig.replace(".","/")+";";
    }

    return(asm);
  }

  // ----------------------------------------------------------------------
  // This is a utility function to generate the modifyers given the access
  // strings and the objectType and function type.
  // ----------------------------------------------------------------------
  public int _getModifyers( String access, String mod, int objType )
  {
    int modifyers = 0;
    
    // Access words are exact and exclusive. An empty string adds no access flag, and any other
    // word ends the run.
    if( access.compareTo("public") == 0) {
      modifyers |= Constants.ACC_PUBLIC;
    } else if(access.compareTo("private") == 0) {
      modifyers |= Constants.ACC_PRIVATE;
    } else if(access.compareTo("protected") == 0) {
      modifyers |= Constants.ACC_PROTECTED;
    } else 
      if(access.length() != 0)
        _error("Bad access code!");

    String token;
    StringTokenizer st = new StringTokenizer(mod, " ");

    // Modifier words are space-separated and combined with OR. static, final, strict and
    // synchronized are accepted for every kind, while abstract and native need _METHOD, super
    // needs _CLASS, and transient and volatile need _FIELD. A word used with the wrong kind falls
    // through to the error, as transient on a method does.
    while( st.hasMoreTokens() ) {
      token = st.nextToken();
      if(token.compareTo("static") == 0) {
        modifyers |= Constants.ACC_STATIC;
      } else if( token.compareTo("abstract") == 0 &&
              objType == asm._METHOD ) {
        modifyers |= Constants.ACC_ABSTRACT;
      } else if( token.compareTo("final") == 0 ) {
        modifyers |= Constants.ACC_FINAL;
      } else if( token.compareTo("native") == 0 &&
              objType == asm._METHOD ) {
        modifyers |= Constants.ACC_NATIVE;
      } else if( token.compareTo("super") == 0 &&
            objType == asm._CLASS ) {
        modifyers |= Constants.ACC_SUPER ;
      } else if(token.compareTo("strict") == 0) {
        modifyers |= Constants.ACC_STRICT;
      } else if(token.compareTo("synchronized") == 0) {
        modifyers |= Constants.ACC_SYNCHRONIZED;
      } else if(token.compareTo("transient") == 0 &&
              objType == asm._FIELD ) {
        modifyers |= Constants.ACC_TRANSIENT;
      } else if(token.compareTo("volatile") == 0 &&
              objType == asm._FIELD ) { 
        modifyers |= Constants.ACC_VOLATILE;
      } else {
        _error("Bad modifyer: \""+ token  + "\"");
      }
    }
    return(modifyers);
  }

  public asm( String fileName )
  {
    // Only records the path; run() opens and reads it.
    _fileName = fileName;
  }

  public void run()
  {
    try {
      // The whole file is read into memory and closed before parsing, so later errors are located
      // through _lineno rather than the reader.
      _br = new BufferedReader(new FileReader(_fileName));
      _code = new LinkedList();
      _lineno = new LinkedList();

      _loadCode();
      _br.close();

      _linenoIndex = 0;

      // At least six header lines are read below, and a shorter file makes _code.get throw, which
      // the catch at the end reports.
      if(_code.size() == 0)
        _error("Empty program!");

      // Header lines:
      // <name of class>
      // <accessibility>
      // <modifyers>
      // <superclass name>
      // <interfaces>
      // <one further line that is skipped>
      _className = _code.get(0).toString();
      ++_linenoIndex;

      int idx = _className.lastIndexOf(' ');
      // Keeps the text after the last space, so ".class public Demo" gives Demo. A line without
      // spaces is used whole.
      _className = _className.substring(idx+1);
      String access = _code.get(1).toString();
      // Access is the text after the first space. A line without a space is used whole and must
      // itself be public, private or protected.
      idx = access.indexOf(' ');
      if( idx >= 0 )
        access = access.substring(idx).trim();

      String mod = _code.get(2).toString();
      idx = mod.indexOf(' ');
      String modifyersName = "";
      if(idx >= 0) {
        modifyersName = mod.substring(idx).trim();
      }

      int modifyers = _getModifyers(access, modifyersName, asm._CLASS );

      // <superclassname>
      String superClass = _code.get(3).toString();
      idx = superClass.indexOf(' ');
      // Points error reports at the superclass line, the fourth header line.
      _linenoIndex = 3;
      if(idx < 0)
        _error("New class must have a base class!");
      superClass = superClass.substring(idx).trim();

      // <interfaces>
      String interfaces = _code.get(4).toString();
      String []interfaceList = null;
      idx = interfaces.indexOf(' ');
      if(idx >= 0) {
        interfaces = interfaces.substring(idx).trim();
        // Interface names after the first space may be separated by spaces or commas. Without a
        // space, interfaceList stays null.
        StringTokenizer st = new StringTokenizer(interfaces, " ,");
        LinkedList lst = new LinkedList();
        while( st.hasMoreTokens() ) {
          lst.add(st.nextToken());
        }

        interfaceList = new String[lst.size()];
        for(int i = 0; i < lst.size(); ++i)
          interfaceList[i] = lst.get(i).toString();
      }

      ++_linenoIndex;
      // The sixth header line (.package) is read and dropped.
      interfaces = _code.get(5).toString();
      ++_linenoIndex;

      // The listing's file name is passed to ClassGen as the class's source file name.
      _cg = new ClassGen(_className, superClass, _fileName, modifyers,
          interfaceList);

      // Prints the class file version numbers that ClassGen chose.
      System.out.println("Major="+_cg.getMajor());
      System.out.println("Minor="+_cg.getMinor());

      // _cp must be set here, before _loadCodeIntoClass, because every constant-pool reference
      // made while assembling goes through it.
      _cp = _cg.getConstantPool();

      _loadCodeIntoClass();

      // Only the last method's instruction list is disposed; earlier ones were replaced. A listing
      // with no method has none.
      if(_il != null)
        _il.dispose();

      try {
        // Writes the class to the working directory under the class name, such as Demo.class.
        _cg.getJavaClass().dump( _className + ".class" );
      } catch (java.io.IOException e) {
        System.err.println("line number: " + ((Integer)_lineno.get(_linenoIndex)).intValue());
        System.err.println(e.getMessage());
        System.exit(1);
      }

    } catch( Exception e) {
      // Any exception during assembly, such as a NumberFormatException from a bad numeric operand,
      // is reported with the source line of the last line read and ends the run with status 1.
      System.err.println("line number: " + ((Integer)_lineno.get(_linenoIndex)).intValue());
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  public static void main(String args[])
  {
    // Exactly one argument, the listing's path, is required.
    if(args.length != 1) {
      System.err.println("Usage: asm <asm-file-name>");
      System.exit(1);
    }

    try {
      asm myASM = new asm( args[0] );
      myASM.run();
    } catch (Throwable e) {
      System.err.println("Unable to assemble file!");
      System.err.println("Message: " + e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }
}
