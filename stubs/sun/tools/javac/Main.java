/*
 * Stand-in for sun.tools.javac.Main, the old compiler entry that the JDK no longer has:
 * JRSComplie calls new Main(OutputStream,String).compile(String[]) by reflection.
 * It hands the work on to the JDK's compiler (javax.tools).
 */
package sun.tools.javac;

import java.io.OutputStream;

import javax.tools.ToolProvider;

public class Main {
	private OutputStream _Out;

	public Main(OutputStream out, String program) {
		_Out = out;
	}

	public boolean compile(String[] args) {
		return ToolProvider.getSystemJavaCompiler().run(null, _Out, _Out, args) == 0;
	}
}
