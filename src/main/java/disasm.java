/*
 * Reads one compiled class with BCEL and writes a text listing to "<name>.asm", with dots in the
 * name turned into underscores. The listing has a class header, one block per field, and one block
 * per method; a method with code gets a header, a .data list of int temps and one labelled line
 * per instruction. run reads the arguments, opens the shared output stream fout, fills code_map
 * with a printer per instruction name, then calls java_2_asm. java_2_asm loads the class, sets the
 * shared constant pool cp, and for each method calls print_method, which rebuilds gcp. It then
 * hands every instruction to its mapped printer, or to print_codes when no printer is mapped. The
 * printers read fout, cp and gcp from the enclosing instance, so they only work once that setup is
 * done; the invoke printers also parse the callee's class file to find its return type.
 */
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.TreeMap;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INSTANCEOF;
import org.apache.bcel.generic.INVOKEDYNAMIC;
import org.apache.bcel.generic.INVOKEINTERFACE;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LDC2_W;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LOOKUPSWITCH;
import org.apache.bcel.generic.LoadInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.SIPUSH;
import org.apache.bcel.generic.StoreInstruction;
import org.apache.bcel.generic.TABLESWITCH;
import org.apache.bcel.generic.Type;

/**
 * Holds the state that every nested printer shares: the output stream, both views of the constant
 * pool, and the name-to-printer map. run fills and uses that state for the class named on the
 * command line.
 */
public class disasm implements InstructionConstants 
{
    /**
     * Base printer with an empty run. Each subclass casts the instruction to one BCEL class, so it
     * must only be registered under names whose instructions are of that class.
     */
    public class MyCode
    {
        public void run(Instruction instruction) 
        { 
        }
    }
    public class invokedynamic extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            // Prints the raw constant pool index as it stands; no class or method name is resolved
            // for this instruction.
            INVOKEDYNAMIC method = (INVOKEDYNAMIC)instruction;
            fout.println("invokedynamic"+" "+ method.getIndex());
        }
    }
    public class invokestatic extends MyCode
    {
        public void run(Instruction instruction) 
        { 
             // The owner class, name and argument types are all resolved through gcp, so
             // print_method must have set gcp for the current method before this runs.
             InvokeInstruction method = (InvokeInstruction)instruction;
             
             Type[] param_types = method.getArgumentTypes(gcp);
             // Holds one descriptor per argument, such as "I" or "Ljava/lang/String;";
             // get_static_method matches on these.
             String[] param_types1 = new String[param_types.length];
             for(int p = 0 ; p < param_types1.length ; p++)
             {
             	param_types1[p] = param_types[p].getSignature();
             }
             // The same descriptors joined with no separator make the body of the printed "( ...
             // )" part.
             String tmp_param_types = "";
             for(int p = 0 ; p < param_types.length ; p++)
             {
            	 tmp_param_types = tmp_param_types + param_types[p].getSignature();
             }

             String method_class_name = method.getClassName(gcp);
             String method_name = method.getMethodName(gcp);
             String return_type = "void";

             Method called_method = get_static_method(method_class_name,method_name,param_types1);
             // The printed descriptor ends in the callee's declared return type, which the call
             // site alone does not give here, so the callee's class file is loaded to read it.
             return_type = called_method.getReturnType().toString();

             // For example, a call to java.lang.Math.max with two ints prints "java.lang.Math max
             // (II)I 2": the last field is the argument count, and toASM turns the return type
             // "int" into "I".
             String operands = method_class_name+" "+method_name+" "+"("+tmp_param_types+")"+toASM(return_type)+" "+param_types.length;
             fout.println(instruction.getName()+" "+operands);
             
        }
    }
    public class invokevirtual extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
             // Built the same way as invokestatic, except the lookup goes through get_method,
             // which skips the static check and also searches interfaces.
             INVOKEVIRTUAL method = (INVOKEVIRTUAL)instruction;
             Type[] param_types = method.getArgumentTypes(gcp);
             String tmp_param_types = "";
             String[] param_types1 = new String[param_types.length];
             for(int p = 0 ; p < param_types1.length ; p++)
             {
             	param_types1[p] = param_types[p].getSignature();
             }
             for(int p = 0 ; p < param_types.length ; p++)
             {
            	 tmp_param_types = tmp_param_types + param_types[p].getSignature();
             }
             String method_class_name = method.getClassName(gcp);
             String method_name = method.getMethodName(gcp);
             String return_type = "void";
             Method called_method = get_method(method_class_name,method_name,param_types1);
             return_type = called_method.getReturnType().toString();
             String operands = method_class_name+" "+method_name+" "+"("+tmp_param_types+")"+toASM(return_type)+" "+param_types.length;
             fout.println("invokevirtual "+operands);
        }
    }
    public class invokespecial extends MyCode
    {
        public void run(Instruction instruction) 
        { 

             Method method = null;
             INVOKESPECIAL invokespecial = (INVOKESPECIAL)instruction;
             String method_name = invokespecial.getMethodName(gcp);
             Type[] param_types = invokespecial.getArgumentTypes(gcp);
             String tmp_param_types = "";
             String[] param_types1 = new String[param_types.length];
             // One pass fills both the joined descriptor text and the per-argument array that
             // get_method matches on.
             for(int xx = 0 ; xx < param_types.length ; xx++)
             {
            	 tmp_param_types = tmp_param_types + param_types[xx].getSignature(); 
            	 param_types1[xx] = param_types[xx].getSignature();
             }
             String method_class_name = invokespecial.getClassName(gcp);

             String return_type = "void";
             method = get_method(method_class_name,method_name,param_types1);
             String operands = null;
             // When no declaring method is found, a fixed "()V 0" is printed.
             if(method != null)
             {
                 return_type = method.getReturnType().toString();
                 // For example, a no-argument constructor call on java.lang.Object prints
                 // "java.lang.Object <init> ()V 0".
                 operands = method_class_name+" "+method_name+" "+"("+tmp_param_types+")"+toASM(return_type)+" "+param_types.length;
             }
             else
            	 operands = method_class_name+" "+method_name+" "+"()"+"V"+" 0";

        	fout.println("invokespecial "+operands);
        }
    }
    public class invokeinterface extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	INVOKEINTERFACE method = (INVOKEINTERFACE)instruction;
        	 
             // Arguments are resolved through gcp, as in the other invoke printers.
             Type[] param_types = method.getArgumentTypes(gcp);
             String[] param_types1 = new String[param_types.length];
             for(int p = 0 ; p < param_types1.length ; p++)
             {
             	param_types1[p] = param_types[p].getSignature();
             }
             String tmp_param_types = "";
             for(int p = 0 ; p < param_types.length ; p++)
             {
            	 tmp_param_types = tmp_param_types + param_types[p].getSignature();
             }

             String method_class_name = method.getClassName(gcp);
             String method_name = method.getMethodName(gcp);
             String return_type = "void";

             // Interface methods are looked up with the same search used for virtual calls.
             Method called_method = get_method(method_class_name,method_name,param_types1);
             return_type = called_method.getReturnType().toString();

             // The count is the instruction's own: the argument slots plus one, as asm takes it.
             String operands = method_class_name+" "+method_name+" "+"("+tmp_param_types+")"+toASM(return_type)+" "+method.getCount();
        	 
             fout.println(instruction.getName()+" "+operands);

        }
    }
    public class Goto extends MyCode
    {
        public void run(Instruction instruction) 
        { 
           // Labels are "L" plus the byte offset of the target, which matches the "L<offset>:"
           // prefix that java_2_asm writes before each instruction, so a jump to offset 14 prints
           // "goto L14".
           String target_line_num = "L"+ ((BranchInstruction) instruction).getTarget().getPosition();
           fout.println("goto "+target_line_num);
        }
    }
    public class Instanceof extends MyCode
    {
        public void run(Instruction instruction) 
        { 
           INSTANCEOF ii = (INSTANCEOF)instruction;
           // The type is printed in its Java form through toString, rather than as a descriptor.
           fout.println("instanceof "+ii.getType(gcp).toString());
        }
    }
    public class Getfield extends MyCode
    {
        public void run(Instruction instruction) 
        { 
 
           GETFIELD getfield = (GETFIELD)instruction;
           // The field is named as "<owner class> <field name> <type descriptor>", for example
           // "Foo count I".
           String getfield_name = getfield.getClassName(gcp)+" "+getfield.getName(gcp)+" "+getfield.getSignature(gcp);
           // Two lines come out. The label printed before run lands on this fieldref line, and the
           // access itself follows on a new tab-indented line. The four field printers share this
           // layout.
           fout.println("fieldref "+getfield_name+" "+"temp");
           fout.println("\tgetfield "+getfield_name);

        }
    }
    public class Putfield extends MyCode
    {
        public void run(Instruction instruction) 
        { 
           PUTFIELD putfield = (PUTFIELD)instruction;
           String putfield_name = putfield.getClassName(gcp)+" "+putfield.getName(gcp)+" "+putfield.getSignature(gcp);
           fout.println("fieldref "+putfield_name+" "+"temp");
           fout.println("\tputfield "+putfield_name);
        }
    }
    public class Getstatic extends MyCode
    {
        public void run(Instruction instruction) 
        { 

           GETSTATIC getstatic = (GETSTATIC)instruction;
           String getstatic_name = getstatic.getClassName(gcp)+" "+getstatic.getName(gcp)+" "+getstatic.getSignature(gcp);
           fout.println("fieldref "+getstatic_name+" "+"temp");
           fout.println("\tgetstatic "+getstatic_name);
        }
    }
    public class Putstatic extends MyCode
    {
        public void run(Instruction instruction) 
        { 
           PUTSTATIC putstatic = (PUTSTATIC)instruction;
           String putstatic_name = putstatic.getClassName(gcp)+" "+putstatic.getName(gcp)+" "+putstatic.getSignature(gcp);
           fout.println("fieldref "+putstatic_name+" "+"temp");
           fout.println("\tputstatic "+putstatic_name);
        }
    }
    public class New extends MyCode
    {
        public void run(Instruction instruction) 
        { 
          int constant_pool_index = ((NEW) instruction).getIndex();
          // The operand of new is an index into the constant pool, and cp turns that entry into
          // the printed class name.
          Constant constant = cp.getConstant(constant_pool_index);
          String new_op_class_name =cp.constantToString(constant);
          fout.println("new_op "+new_op_class_name);
        }
    }
    public class Anewarray extends MyCode
    {
        public void run(Instruction instruction) 
        { 
          ANEWARRAY anewarray = (ANEWARRAY)instruction;
          // Prints the constant pool index of the element class as it stands, rather than a
          // resolved name.
          fout.println("anewarray "+anewarray.getIndex());
        }
    }
    public class Newarray extends MyCode
    {
        public void run(Instruction instruction) 
        { 
          NEWARRAY newarray = (NEWARRAY)instruction;
          // Prints the JVM array type code as a number; for example, an int array has code 10.
          fout.println("newarray "+newarray.getTypecode());
        }
    }
    public class checkcast extends MyCode
    {
        public void run(Instruction instruction) 
        { 
          CHECKCAST checkcast = (CHECKCAST)instruction;
          fout.println("checkcast "+checkcast.getType(gcp).toString());
        }
    }
    public class tableswitch extends MyCode
    {
        public void run(Instruction instruction) 
        { 
          TABLESWITCH tableswitch = (TABLESWITCH)instruction;
          // A tableswitch carries one match value for each target, and BCEL's getMatchs gives them
          // as plain ints.
          int[] match = tableswitch.getMatchs();
          InstructionHandle[] targets = tableswitch.getTargets();

          StringBuffer match_buff = new StringBuffer();
          for(int i = 0 ; i < match.length ; i++)
          {
        	  match_buff.append(match[i]+",");
          }
          StringBuffer stringBuffer = new StringBuffer();
          for(int i = 0 ; i < targets.length ; i++)
          {
        	  stringBuffer.append("L"+targets[i].getPosition()+",");
          }

          // Each list ends in a comma, and the default target comes last. For example, cases 0 and
          // 1 going to offsets 20 and 30, with a default of 40, print "tableswitch 0,1, L20,L30,
          // L40".
          fout.println("tableswitch "+match_buff.toString()+" "+stringBuffer.toString()+" "+"L"+tableswitch.getTarget().getPosition());
        }
    }
    public class lookupswitch extends MyCode
    {
        public void run(Instruction instruction) 
        { 
          LOOKUPSWITCH lookupswitch = (LOOKUPSWITCH)instruction;
          int[] match = lookupswitch.getMatchs();
          InstructionHandle[] targets = lookupswitch.getTargets();

          StringBuffer match_buff = new StringBuffer();
          for(int i = 0 ; i < match.length ; i++)
          {
        	  match_buff.append(match[i]+",");
          }
          StringBuffer stringBuffer = new StringBuffer();
          for(int i = 0 ; i < targets.length ; i++)
          {
        	  stringBuffer.append("L"+targets[i].getPosition()+",");
          }

          // Uses the same layout as tableswitch, with one comma-terminated match per target and
          // then the default label.
          fout.println("lookupswitch "+match_buff.toString()+" "+stringBuffer.toString()+" "+"L"+lookupswitch.getTarget().getPosition());
        }
    }
    public class iinc extends MyCode
    {
        public void run(Instruction instruction) 
        { 
          IINC iinc = (IINC)instruction;
          // The local slot is shown as "temp<slot>". For example, slot 3 decremented by 1 prints
          // "iinc temp3 -1".
          String iinc1 = "temp"+iinc.getIndex()+" "+iinc.getIncrement();
          fout.println("iinc"+" "+iinc1);
        }
    }
    public class If extends MyCode
    {
        public void run(Instruction instruction) 
        { 
           BranchInstruction bi = (BranchInstruction)instruction;
           // Prints the branch's own name and its target label.
           String if_op = "L"+bi.getTarget().getPosition();
           fout.println(""+bi.getName()+" "+if_op);
        }
    }
    public class Return extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
        	// The return printers take no operands and write a fixed name.
        	fout.println("return");
        }
    }
    public class freturn extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
        	fout.println("freturn");
        }
    }
    public class dreturn extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
        	fout.println("dreturn");
        }
    }
    public class lreturn extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
        	fout.println("lreturn");
        }
    }
    public class ireturn extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
        	fout.println("ireturn");
        }
    }

    public class areturn extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
        	fout.println("areturn");
        }
    }
    public class Pop extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	
        	fout.println("pop");
        }
    }
    public class ldc2_w extends MyCode
    {
        public void run(Instruction instruction) 
        { 
        	// ldc2_w only loads long or double constants, so its two branches cover the constant
        	// types the JVM allows here.
        	LDC2_W ldc = (LDC2_W)instruction;
            int index = ldc.getIndex();
            Constant constant = cp.getConstant(index);
            // The value text comes from cp's rendering of the constant, and the constant's type
            // picks the printed name.
            String value =cp.constantToString(constant);
            String type = ldc.getType(gcp).toString();
            if (type.equals("double")){
                fout.println("ldc_double"+ " "+value);
           }
           else if (type.equals("long")){
                fout.println("ldc_long"+ " " +value);
           }
        }
    }
    public class caload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("caload");
        }
    }
    public class dload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            DLOAD dload = (DLOAD)instruction;
            // Only the long form of this instruction is named "dload"; dload_0 to dload_3 have
            // other names, miss this map entry and reach print_codes.
            fout.println("dload"+ " "+"temp"+dload.getIndex());
        }
    }
    public class iaload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("iaload");
        }
    }
    public class daload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("daload");
        }
    }
    public class faload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("faload");
        }
    }
    public class lload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            LLOAD lload = (LLOAD)instruction;
            // As with dload, only the long form is named "lload", so the short forms are printed
            // by print_codes.
            fout.println("lload"+" "+"temp"+lload.getIndex());
        }
    }
    public class iload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            ILOAD iload = (ILOAD)instruction;
            // Prints the slot of a long-form iload, for example "iload temp7".
            fout.println("iload"+" "+"temp"+iload.getIndex());
        }
    }
    public class aaload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("aaload");
        }
    }
    public class aload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            ALOAD aload = (ALOAD)instruction;
            // Short forms such as aload_0 reach print_codes instead, because the lookup uses the
            // exact name.
            fout.println("aload"+" "+"temp"+aload.getIndex());
        }
    }
    public class baload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("baload");
        }
    }
    public class castore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            // This and the other name-only printers write BCEL's name for the instruction, which
            // is the same text as the key it is registered under.
            fout.println(instruction.getName());
        }
    }
    public class laload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println(instruction.getName());
        }
    }
    public class saload extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println(instruction.getName());
        }
    }
    public class astore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            ASTORE astore = (ASTORE)instruction;
            // Handles only the long-form astore; astore_0 to astore_3 reach print_codes.
            fout.println("astore"+" "+"temp"+astore.getIndex());
        }
    }
    public class aastore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("aastore");
        }
    }
    public class iastore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println(instruction.getName());
        }
    }
    public class lastore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println(instruction.getName());
        }
    }
    public class sastore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println(instruction.getName());
        }
    }
    public class bastore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println(instruction.getName());
        }
    }
    public class bipush extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            BIPUSH bipush = (BIPUSH)instruction;
            // The pushed constant is printed in decimal, for example "bipush -5".
            fout.println("bipush"+" "+bipush.getValue().toString());
        }
    }
    public class sipush extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            SIPUSH sipush = (SIPUSH)instruction;
            fout.println("sipush"+" "+sipush.getValue().toString());
        }
    }
    public class dastore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("dastore");
        }
    }
    public class fastore extends MyCode
    {
        public void run(Instruction instruction) 
        { 
            fout.println("fastore");
        }
    }
    public class fload extends MyCode{
		public void run(Instruction instruction) 
		{
			// Cast to the general LoadInstruction, since only the slot index is needed.
			LoadInstruction load = (LoadInstruction)instruction;
			fout.println(instruction.getName()+" "+"temp"+load.getIndex());
		}
	}

    /**
     * Null until run opens the ".asm" file; every printer and print routine writes here.
     */
    private PrintStream fout = null;
    private String _package = "";
    /**
     * Maps an exact instruction name to its printer; any name not in the map goes to print_codes.
     */
    private TreeMap<String,MyCode> code_map = new TreeMap<String,MyCode>();
    /**
     * Rebuilt from cp by print_method for each method that has code; every printer that resolves
     * names or types reads it.
     */
    private ConstantPoolGen gcp = null;
    /**
     * The class argument as given, printed as the ".class" line.
     */
    private String the_class_name = "";
    /**
     * Set by java_2_asm from the loaded class, and read by New, ldc2_w and print_codes to turn
     * constants into text.
     */
    private ConstantPool cp = null;
    /**
     * The directory prefix tried when a class file is not found relative to the working directory.
     */
    private String rt = "rt/"; 

    public String toASM(String asm_type)
    {
    	String ans = "";
    	// All brackets are removed before the lookup, and one "[" per dimension is added back at
    	// the end. For example, "java.lang.String[]" gives "[Ljava/lang/String;", "int" gives "I",
    	// and "int[][]" gives "[[I".
    	String tmp_asm_type = asm_type.replace("[", "").replace("]", ""); 
	    // The nine primitive names, void among them, map to their one-letter descriptors.
	    if (tmp_asm_type.equals("int")) {
	    	ans = "I";
		}
		else if(tmp_asm_type.equals("float")) {
			ans = "F";
		}
		else if(tmp_asm_type.equals("long")) {
			ans = "J";
		}
		else if(tmp_asm_type.equals("double")) {
			ans = "D";
		}
		else if(tmp_asm_type.equals("char")) {
			ans = "C";
		}
		else if(tmp_asm_type.equals("boolean")) {
			ans = "Z";
		}
		else if(tmp_asm_type.equals("byte")) {
			ans = "B";
		}
		else if(tmp_asm_type.equals("void")) {
			ans = "V";
		}
		else if(tmp_asm_type.equals("short")) {
			ans = "S";
		}
		else if (tmp_asm_type.indexOf("[") == -1 && tmp_asm_type.indexOf(";") == -1 && tmp_asm_type.indexOf("/") == -1) 
		{
			ans = "L"+tmp_asm_type.replace(".", "/")+";";
		}
		else
		{
			// Text that already carries descriptor marks only has its dots turned into slashes.
			ans = tmp_asm_type.replace(".", "/");
		}
	    // The "[" characters are counted in the original argument, since they were stripped from
	    // tmp_asm_type.
	    for (int i = asm_type.indexOf("["); i != -1; i = asm_type.indexOf("[", i + 1)) 
	    {
			ans = "["+ans;
		} 
    	return ans;
    }
    
    public boolean isInh(JavaClass[] list ,String son ,String father)
    {
    	// Returns false for every input.
    	return false;
    }
    public String to_type_signature(String java_signature) {
		// Returns its argument unchanged; print_fields passes field types through here.
		return java_signature;
	}
	public String to_class_type(String java_signature) {
		return java_signature;
	}
	public int count_param(String java_signature) {
		// Returns 0 for every signature, so print_method's norm equals its temp0_count.
		return 0;
	}
    
    public disasm(String rt1) {
    	// run may replace this prefix again when it finds "-rt" in the arguments.
    	rt = rt1;

	}
    public static void main(String[] argv) throws Exception 
    {
    	// The "-rt <dir>" pair is read here to build the instance, and run then reads it again
    	// from the same arguments.
    	String rtPath = "rt/";

        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-rt") && i + 1 < argv.length) {
                rtPath = argv[i + 1];
                i++;
            }
        }
        new disasm(rtPath).run(argv);
    }
    public void run(String[] argv) throws Exception 
    {
    	String code_name = null;
        // "-rt" takes the next argument as the class file prefix. Every other argument replaces
        // code_name, so the last one wins.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-rt")) {
                if (i + 1 < argv.length) {
                    rt = argv[i + 1];
                    i++;
                }
            } else {
                code_name = argv[i];
            }
        }
        
        if (code_name == null) {
            // Exits with status 1 when no class argument is given.
            System.err.print("usage: disasm <java-bytecode>\n");
            System.exit(1);
        }

    	the_class_name = code_name;
    	// For example, "a.b.C" writes its listing to "a_b_C.asm" in the working directory.
    	String the_class_name_asm = code_name.replace(".", "_");
    	fout = new PrintStream(new FileOutputStream(the_class_name_asm+".asm"));

    	// instruction name -> printer; unlisted instructions go through print_codes
    	this.code_map.put("invokedynamic",new invokedynamic());
    	this.code_map.put("invokestatic",new invokestatic());
    	this.code_map.put("invokevirtual",new invokevirtual());
    	this.code_map.put("invokespecial",new invokespecial());
    	this.code_map.put("invokeinterface",new invokeinterface());
    	this.code_map.put("goto",new Goto());
    	this.code_map.put("instanceof",new Instanceof());
    	this.code_map.put("getfield",new Getfield());
    	this.code_map.put("putfield",new Putfield());
    	this.code_map.put("getstatic",new Getstatic());
    	this.code_map.put("putstatic",new Putstatic());
    	this.code_map.put("new",new New());
    	this.code_map.put("anewarray",new Anewarray());
    	this.code_map.put("newarray",new Newarray());
    	this.code_map.put("checkcast",new checkcast());
    	this.code_map.put("tableswitch",new tableswitch());
    	this.code_map.put("lookupswitch",new lookupswitch());
    	this.code_map.put("iinc",new iinc());
    	this.code_map.put("if",new If());
    	this.code_map.put("return",new Return());
    	this.code_map.put("areturn",new areturn());
    	this.code_map.put("ireturn",new ireturn());
    	this.code_map.put("freturn",new freturn());
    	this.code_map.put("dreturn",new dreturn());
    	this.code_map.put("lreturn",new lreturn());
    	this.code_map.put("pop",new Pop());
    	this.code_map.put("ldc2_w",new ldc2_w());
    	this.code_map.put("caload",new caload());
    	this.code_map.put("dload",new dload());
    	this.code_map.put("iaload",new iaload());
    	this.code_map.put("lload",new lload());
    	this.code_map.put("iload",new iload());
    	this.code_map.put("aaload",new aaload());
    	this.code_map.put("aload",new aload());
    	this.code_map.put("baload",new baload());
    	this.code_map.put("castore",new castore());
    	this.code_map.put("laload",new laload());
    	this.code_map.put("sastore",new sastore());
    	this.code_map.put("saload",new saload());
    	this.code_map.put("bastore",new bastore());
    	this.code_map.put("astore",new astore());
    	this.code_map.put("aastore",new aastore());
    	this.code_map.put("iastore",new iastore());
    	this.code_map.put("lastore",new lastore());
    	this.code_map.put("bipush",new bipush());
    	this.code_map.put("sipush",new sipush());
    	this.code_map.put("daload",new daload());
    	this.code_map.put("faload",new faload());
    	this.code_map.put("dastore",new dastore());
        this.code_map.put("fastore", new fastore());
        this.code_map.put("fload",new fload());

		// java_2_asm reads only the first element of this array, the class file name.
		java_2_asm(new String[] { code_name + ".class", code_name + ".asm" });
    	
		// Closing the stream flushes whatever is left of the listing to the file.
		fout.close();
    }
    public String to_class_name(String java_signature) {
		// Returns its argument unchanged.
		return java_signature;
	}

	public boolean is_native(String java_signature) {
		boolean ans = false;
		// True only for the eight primitive names and "void"; any other text, class names
		// included, gives false.
		if (java_signature.equals("byte")) {
			ans = true;
		}

		else if (java_signature.equals("char")) {
			ans = true;
		}

		else if (java_signature.equals("short")) {
			ans = true;
		}

		else if (java_signature.equals("int")) {
			ans = true;
		}

		else if (java_signature.equals("float")) {
			ans = true;
		}

		else if (java_signature.equals("double")) {
			ans = true;
		}

		else if (java_signature.equals("long")) {
			ans = true;
		}

		else if (java_signature.equals("boolean")) {
			ans = true;
		}

		else if (java_signature.equals("void")) {
			ans = true;
		}

		return ans;
	}

	public Class to_native(String java_signature) {
		// Gives the Class object for a primitive name or "void", and null for any other text.
		if (java_signature.equals("byte")) {
			return byte.class;
		}

		else if (java_signature.equals("char")) {
			return char.class;
		}

		else if (java_signature.equals("short")) {
			return short.class;
		}

		else if (java_signature.equals("int")) {
			return int.class;
		}

		else if (java_signature.equals("float")) {
			return float.class;
		}

		else if (java_signature.equals("double")) {
			return double.class;
		}

		else if (java_signature.equals("long")) {
			return long.class;
		}

		else if (java_signature.equals("boolean")) {
			return boolean.class;
		}

		else if (java_signature.equals("void")) {
			return void.class;
		}
		return null;
	}

	public String clean(String java_signature) {
		String ans = new String();
		// Drops every "[" and "]" and keeps all other characters, so "int[][]" gives "int" and
		// "java.lang.String[]" gives "java.lang.String".
		for (int i = 0; i < java_signature.length(); i++) {

			if (java_signature.charAt(i) == '.') {
				ans = ans + ".";
			} else if (java_signature.charAt(i) != '[' && java_signature.charAt(i) != ']') {
				ans = ans + java_signature.charAt(i);
			}
		}
		return ans;
	}
    /**
     * Loads the named class and returns its first static method whose name and argument
     * descriptors match, going on into the superclasses. The result is null when nothing matches.
     */
    public Method get_static_method(String class_name ,String method_name ,String[] parameters )
    {
    	String java_file = null;
    	// The path is built from the class name, for example "java.lang.String" becomes
    	// "java/lang/String.class". The replace of the final "/class" puts back the dot before the
    	// extension.
    	java_file = (class_name+".class").replace(".", "/").replaceFirst("/class$", ".class");
    	JavaClass java_class = null;
    	
    	try
		{	
			// The path is tried relative to the working directory first. On any failure it is
			// tried under the rt prefix, and if that also fails the process exits with status 1.
			java_class = new ClassParser(java_file).parse();
		}
		catch (Exception e) 
		{
			try 
			{
				java_class = new ClassParser(rt+java_file).parse();
			}
			catch (Exception e2) 
			{
				System.err.println("Unable to parse class: "+java_file);
	            System.exit(1);
			}
		}
    	Method[] methods = java_class.getMethods();

    	if(methods != null)
    	{
    		for(int i = 0 ;i < methods.length ; i++)
    		{
    			// A match needs the same name, the static flag, the same argument count, and a
    			// descriptor that starts with the joined argument descriptors in parentheses. For
    			// example, the parameters {"I","I"} give the prefix "(II)", which matches "(II)I".
    			if(methods[i].getName().equals(method_name) && methods[i].isStatic()  && (methods[i].getArgumentTypes().length == parameters.length) && methods[i].getSignature().startsWith("("+String.join("", parameters)+")"))
    			{
    				return methods[i];
    			}
    		}
    		// not declared here: continue the search in the superclass
    		if (!java_class.getClassName().equals("java.lang.Object")) {
    			return get_static_method(java_class.getSuperclassName(), method_name, parameters);
		}
    	}
    	// Null is returned only when java.lang.Object has been searched without a match.
    	return null;
    }
    /**
     * Searches for the first method with this name and these argument descriptors, starting in
     * the named class and going on into its superclasses and then its interfaces.
     */
    public Method get_method(String class_name ,String method_name ,String[] parameters )
    {
    	String java_file = null;
    	 // Builds the path from the class name in the same way as get_static_method.
    	 java_file = (class_name+".class").replace(".", "/").replaceFirst("/class$", ".class");
    	JavaClass java_class = null;
    	
    	try
		{	
			// Tries the working directory first, then the rt prefix, and exits with status 1 if
			// neither parses.
			java_class = new ClassParser(java_file).parse();
		}
		catch (Exception e) 
		{
			try 
			{
				java_class = new ClassParser(rt+java_file).parse();
			}
			catch (Exception e2) 
			{
				System.err.println("Unable to parse class: "+java_file);
	            System.exit(1);
			}
		}
    	Method[] methods = java_class.getMethods();
    	Method found = null;
 
    	if(methods != null)
    	{
    		for(int i = 0 ;i < methods.length ; i++)
    		{
    			// Unlike get_static_method, there is no static check here, so any method with the
    			// matching name and argument descriptors is returned.
    			if(methods[i].getName().equals(method_name) && (methods[i].getArgumentTypes().length == parameters.length) && methods[i].getSignature().startsWith("("+String.join("", parameters)+")"))
    			{
    				return methods[i];
    			}
    		}
    		// not declared here: continue the search in the superclass, then in the interfaces
    		if (!java_class.getClassName().equals("java.lang.Object")) {
    			// The whole superclass chain is searched before any interface of this class.
    			found = get_method(java_class.getSuperclassName(), method_name, parameters);
		}
    		String[] interfaces = java_class.getInterfaceNames();
    		// The interfaces are tried in declared order, each searched recursively in the same
    		// way, until one of them gives a match.
    		for (int i = 0; found == null && i < interfaces.length; i++) {
    			found = get_method(interfaces[i], method_name, parameters);
    		}
    	}
    	return found;
    }
    public void print_fields(Field[] fields)
    {
    	// Every field is printed as public, whatever its real access flags; only the static flag
    	// changes the output.
    	for(int i = 0; i < fields.length ; i++)
		{
    		if(fields[i].isStatic())
    		{
	    		String field_name = fields[i].getName();
	    		// to_class_type returns the type text as BCEL writes it, for example "int" or
	    		// "java.lang.String".
	    		String field_type = to_class_type(fields[i].getType().toString());

	    		fout.println(".field "+field_name);
	    		fout.println(".access public");
	    		fout.println(".modifyers static");
	    		fout.println(".type "+field_type);
	    		fout.println();

	    		// A flush after each field pushes its block out to the file straight away.
	    		fout.flush();
    		}
    		else
    		{
	    		String field_name = fields[i].getName();
	    		String field_type = to_class_type(fields[i].getType().toString());

	    		fout.println(".field "+field_name);
	    		fout.println(".access public");
	    		fout.println(".modifyers");
	    		fout.println(".type "+field_type);
	    		fout.println();

	    		fout.flush();
    		}
		}
    }
    /**
     * Writes the header for a method with no code, such as an abstract or native method. The .data
     * and .code sections stay empty, and .end follows straight away.
     */
    public void print_start_method(Method method, int counter)
	{
		
		java.lang.String method_name = method.getName();
		fout.println(".method "+method_name);
		// java_2_asm passes a counter that it never changes from 0, so these methods print
		// ".maxStack 0".
		fout.println(".maxStack " + counter);
		fout.println(".access public");
        // Only static methods get a modifiers word; a non-static native method prints a bare
        // ".modifyers" line.
        if(method.isStatic() && method.isNative())
        {
        	fout.println(".modifyers static native");
        }
        else if(method.isStatic())
		{
			fout.println(".modifyers static");
		}
		else
		{
			fout.println(".modifyers");
		}
		fout.println(".signature "+ method.getSignature());
		fout.print(".args ");
		java.lang.String arg_names = "";
		// The arguments are named by position only, so three arguments give "arg0 arg1 arg2".
		Type[] param_types = Type.getArgumentTypes(method.getSignature());
		for (int j=0; j<param_types.length; j++)
		{
			if (arg_names.length() > 0) arg_names += " ";
			arg_names += ("arg"+j);
		}
		fout.println(arg_names);

		fout.println(".data");
		fout.println(".code");
		fout.println(".end");
		fout.println();
	}
    /**
     * Prints every instruction that has no entry in code_map, choosing its text from the pattern
     * of its name.
     */
    public void print_codes(Instruction instruction)
    {
    	// Conditional branches such as ifeq, if_icmplt and ifnull are handled here, because the
    	// map lookup uses the exact name; each prints its name and its target label.
    	if(instruction.getName().startsWith("if"))
		{
	    	BranchInstruction bi = (BranchInstruction)instruction;
           	String if_op = "L"+bi.getTarget().getPosition();
           	fout.println(""+bi.getName()+" "+if_op);
		}
		else if(instruction.getName().indexOf("iload_") == 0)
		{
            // For example, "iload_2" is printed as "iload_2", rebuilt from its suffix.
            java.lang.String iload_name = instruction.getName().substring(6);

            fout.println("iload"+"_"+iload_name);
		}
		else if(instruction.getName().indexOf("load") != -1)
		{
			LoadInstruction load = (LoadInstruction)instruction;
			// Short forms such as aload_1 or fload_3 carry the slot in their name, so they are
			// printed bare; a slot above 5 adds "temp<slot>".
			if (load.getIndex() >= 0 && load.getIndex() <= 5) 
			{
				fout.println(instruction.getName());
			}
			else
			{
				fout.println(instruction.getName()+" "+"temp"+load.getIndex());
			}
		}
		else if(instruction.getName().startsWith("astore_"))
		{
			fout.println(instruction.getName());
		}
		else if(instruction.getName().startsWith("istore_"))
		{
			fout.println(instruction.getName());
		}
		else if(instruction.getName().startsWith("fstore_"))
		{
			fout.println(instruction.getName());
		}
		else if(instruction.getName().indexOf("lstore_") != -1)
		{
			fout.println(instruction.getName());
		}
		else if(instruction.getName().indexOf("dstore_") != -1)
		{
			fout.println(instruction.getName());
		}
		else if(instruction.getName().indexOf("store") != -1)
		{
			// Long-form stores that are not in the map land here. For example, istore to slot 9
			// prints "istore temp9", while istore to slot 4 prints "istore_4".
			StoreInstruction load = (StoreInstruction)instruction;
			if (load.getIndex() > 5) 
			{
				fout.println(instruction.getName()+" "+"temp"+load.getIndex());
			}
			else
			{
				fout.println(instruction.getName()+"_"+load.getIndex());
			}
		}
		else if(instruction.getName().equals("ldc") || instruction.getName().equals("ldc_w") || instruction.getName().equals("ldc2_w")){

			LDC ldc = (LDC)instruction;
            int index = ldc.getIndex();
            Constant constant = cp.getConstant(index);
            String value =cp.constantToString(constant);
            // The constant's type picks a suffix. For example, an int constant 5 prints "ldc_int
            // 5", and a float constant prints "ldc_float" with its value.
            String type = ldc.getType(gcp).toString();
            if (type.equals("double")){
                fout.println(instruction.getName()+"_double"+ " "+value);
           }
           else if (type.equals("float")){
                fout.println(instruction.getName()+"_float"+ " " +value);
           }
           else if (type.equals("long")){
                fout.println(instruction.getName()+"_long"+ " " +value);
           }
           else if (type.equals("int")){
                fout.println(instruction.getName()+"_int"+ " " +value);
           }
           else if(value.length() > 0)
           {
        	   // Both branches print the same line, so string and class constants come out as the
        	   // name followed by cp's text for the constant.
        	   if(value.charAt(0) == '\"')
               {
                   fout.println(instruction.getName()+ " " +value);

               }
               else
               {
                   fout.println(instruction.getName()+ " " +value);
               }
           }
           else
           {
        	   // A constant whose text is empty prints only the instruction name.
        	   fout.println(instruction.getName());
           }
		}
		else
		{
			// Every other instruction, such as iadd or dup, is printed by name alone.
			fout.println(instruction.getName());
		}
    	
    }
    public void print_class_start(java.lang.String the_class_name, JavaClass java_class,java.lang.String _package)
    {
    	// The class line uses the argument as the user typed it, not the name read from the class
    	// file.
    	fout.println(".class " + the_class_name);
    	fout.println(".access public");
    	fout.println(".modifyers");
    	fout.println(".extends " + java_class.getSuperclassName());
    	java.lang.String interface_names = "";
    	
    	JavaClass[] interfaces = null;
		try 
		{
			// BCEL collects the interfaces transitively and loads their classes. They are joined
			// with ", ", and any failure prints a stack trace and exits with status 1.
			interfaces = java_class.getAllInterfaces();
			if (interfaces != null) 
			{
                for(int i = 0 ; i < interfaces.length ; i++)
				{
					if(i != 0)
					{
						interface_names = interface_names +", ";
					}
					interface_names = interface_names + (interfaces[i].getClassName());
				}
            }
            fout.println(".implements " + interface_names);
		} 
		catch (Exception e) 
		{
			e.printStackTrace(System.err);
            System.exit(1);
		}
		fout.println(".package "+_package);
		fout.println();
    }
    public MethodGen print_method(Code method_code,JavaClass clazz,Method m,int temp0_count)
    {
    	// The local variable table is absent when the class was compiled without debug
    	// information; in that case the first temp loop below is skipped.
    	LocalVariableTable local_t = method_code.getLocalVariableTable();
		java.lang.String method_name = m.getName();
		int counter = 0;
    	
    	fout.println(".method "+method_name);
        // gcp is rebuilt from cp for each method, and the printers called afterwards for this
        // method read it.
        gcp = new ConstantPoolGen(cp);
    	// MethodGen supplies the instruction list with byte positions, which become the labels,
    	// and the maximum number of local slots.
    	MethodGen mg = new MethodGen(m,  clazz.getClassName(),gcp);
    	int max_locals = mg.getMaxLocals();
    	int method_signature_local = 0 ;
    	method_signature_local = count_param(m.getSignature());
    	// The ".maxStack" line carries the maximum number of local slots, not the operand stack
    	// depth.
    	fout.println(".maxStack "+ max_locals);
    	fout.println(".access public");
        if(m.isStatic())
        {
        	fout.println(".modifyers static");
        }
        else
        {
        	fout.println(".modifyers");
        }
    	fout.println(".signature " + m.getSignature());
    	fout.print(".args ");
		java.lang.String arg_names = "";
		Type[] param_types = Type.getArgumentTypes(m.getSignature());
		for (int j=0; j<param_types.length; j++)
		{
			if (arg_names.length() > 0) arg_names += " ";
			arg_names += ("arg"+j);
		}
		fout.println(arg_names);
        fout.println(".data");
		int m2;

		if(local_t != null)
		{
			// One extra "int temp<n>" line is written for each slot by which the local variable
			// table's length falls short of max_locals, numbered on from max_locals. For example,
			// a table of length 2 with max_locals 5 gives temp5, temp6 and temp7.
			while(local_t.getTableLength()+counter < max_locals )
			{				
    			fout.println("\tint "+"temp"+(max_locals+counter));
				counter++;
			}
		}
        // The two loops below print temp(max_locals-1) down to temp1, in that order. With norm 0,
        // as java_2_asm gives it, and max_locals 4, the first loop prints temp3, temp2 and temp1,
        // and the second loop prints nothing.
        m2 = 1;

        // norm is the parameter count from count_param plus temp0_count, and half is whatever
        // remains of max_locals.
        int norm = method_signature_local+temp0_count;
        int half = max_locals - norm;
        for( ;m2 < half; m2++ )
        {
    			fout.println("\tint "+"temp"+(half+norm-m2));
        }        
        
    	// Runs only when norm is above 0; it carries the countdown on from temp(norm) to temp1.
    	for(;m2 < half+norm;m2++)
    	{
    			fout.println("\tint "+"temp"+(half+norm-m2));
    	}   	
    	// These three declarations are written for every method with code, whatever its number of
    	// locals.
    	fout.println("\tint temp0");
    	fout.println("\tint global_temp1");
    	fout.println("\tint global_temp2");        
    	fout.println(".code");
       // java_2_asm walks the instruction list of the returned MethodGen.
       return mg;
    }
    public void java_2_asm(String[] argv) throws Exception
    {
    	JavaClass java_class = null; 
    	Method[] methods;
    	String java_file = null;
    	// argv[0] is "<name>.class". Dots become slashes and the extension is restored, so
    	// "a.b.C.class" becomes "a/b/C.class".
    	java_file = argv[0].replace(".", "/").replaceFirst("/class$", ".class");
		int global_temp0_count = 0;
      
		try
		{	
			// If the path fails both here and under the rt prefix, the parser's exception passes
			// out of this method and run, unlike the lookup methods, which exit.
			java_class = new ClassParser(java_file).parse();
		}
		catch (Exception e) 
		{
				java_class = new ClassParser(rt+java_file).parse();
		}
      
        // cp must be set before print_method runs, since that method builds gcp from it.
        cp = java_class.getConstantPool();
        _package = java_class.getPackageName();		
		methods = java_class.getMethods();
		Field[] fields = java_class.getFields();
		// The results of these two calls are not kept.
		java_class.getAllInterfaces();
        java_class.getSuperClasses();
        print_class_start(the_class_name, java_class, _package);
    	// counter is never changed, so every method without code gets ".maxStack 0".
    	int counter = 0;
         print_fields(fields);
        for(int m = 0 ;m < methods.length ;m++)
        {
        	Code method_code = methods[m].getCode();
        	
        	
			// Methods without a Code attribute, such as abstract or native ones, get only a
			// header.
			if(method_code == null)
			{
				
				print_start_method(methods[m], counter);
			}
			else
			{
            
				MethodGen mg = print_method(method_code,java_class, methods[m], global_temp0_count);
        		// Each instruction line starts with "L<byte offset>:" and a tab, which are the
        		// labels that the branch and switch printers point to.
        		for (InstructionHandle ih = mg.getInstructionList().getStart(); ih != null; ih = ih.getNext()) 
        		{
        			Instruction instruction = ih.getInstruction();
        			// The printer is found by BCEL's exact instruction name, so names that are not
        			// mapped, including short forms like aload_0, fall through to print_codes.
        			MyCode mc = code_map.get(instruction.getName()); 
        			if(mc != null)
        			{
        				fout.print("L"+(ih.getPosition())+":\t");
        				mc.run(instruction);
        			}
        			else
        			{
            		fout.print("L"+(ih.getPosition())+":\t");
            				print_codes(instruction);
        			}
        		}
        	// .end closes the method's code section, and a blank line separates it from the next
        	// method.
        	fout.println(".end");
        	fout.println();
        	}
		}
		fout.println();
		
		
    }
}
