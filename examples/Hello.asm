; Hello: main prints one line.
.class Hello
.access public
.modifyers super
.extends java.lang.Object
.implements
.package

.method main
.maxStack 2
.access public
.modifyers static
.signature ([Ljava/lang/String;)V
.args args
.data
.code
  getstatic java.lang.System out Ljava/io/PrintStream;
  ldc "Hello from asm"
  invokevirtual java.io.PrintStream println (Ljava/lang/String;)V 1
  return
.end
