/*
 * Runs an interactive console that reads lines from standard input, splits each into
 * whitespace-separated tokens and dispatches on the first token to a command object. Commands
 * share state through the console instance they receive. The class command stores a ClassFile in
 * cf, which the methods and method commands then read, so a class must be loaded first. The method
 * command prints a disassembly built by opcode_info, and a failing command prints its exception
 * while the loop goes on.
 */
package com.sellalin.classfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class jcfe {
	/**
	 * Maps each command word to its handler; lookup is an exact, case-sensitive match on the first
	 * token.
	 */
	private HashMap commands = new HashMap();
	private ClassFile cf;
	private String currentClass, currentMethod;

	public jcfe() {
		commands.put("quit", new QuitCommand());
		commands.put("class", new ClassCommand());
		commands.put("methods", new MethodsCommand());
		commands.put("method", new MethodCommand());
	}

	public static void main(String[] args) {
		try {
			new jcfe().run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void prompt() {
		System.out.print(": ");
	}

	public void run() throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String input = null;
		Command cmd = null;
		StreamTokenizer st = null;
		StringReader sr = null;
		ArrayList tokens = new ArrayList();
		for (;;) {
			this.prompt();
			input = br.readLine();
			// End of input ends the console as quit does.
			if (input == null) {
				break;
			}
			// A fresh tokenizer per line; marking 33-255 as word characters keeps a dotted name
			// such as java.lang.String as a single token.
			st = new StreamTokenizer(sr = new StringReader(input)); 
			st.wordChars(33, 255); //white space is 0-32. everything else is word chars.
			while(st.nextToken() != StreamTokenizer.TT_EOF) {
				tokens.add(st.sval);
			}
			sr.close();
			String args[] = new String[tokens.size()];
			tokens.toArray(args);
			// The token list is reused for every line, so it must be cleared after copying out or
			// old tokens would lead the next command; a blank line leaves it empty and just
			// prompts again.
			tokens.clear();
			if (args.length == 0) {
				continue;
			}
			cmd = (Command)this.commands.get(args[0]);
			if (cmd != null) {
				// Errors such as a missing argument, seen as an index past the end of args, are
				// printed here and the console keeps running.
				try {
					cmd.run(this, args);
				} catch (Exception eUser) {
					System.out.println(eUser);
				}
			} else {
				System.out.println(new StringBuffer("Unrecognized command: ").append(args[0]).toString());
			}
		}
	}
	
	private static class QuitCommand implements Command {
		QuitCommand() {
			//do nothing.
		}
		
		public void run(jcfe outer, String[] args) throws Exception {
			System.exit(0);
		}
	}
	
	private static class ClassCommand implements Command {
		ClassCommand() {
			//do nothing.
		}
		
		public void run(jcfe outer, String[] args) throws Exception {
			// If the name is missing or loading throws, the assignment below never happens and the
			// previous class stays loaded.
			String className = args[1];
			outer.cf = ClassFile.loadFromVM(className);
			System.out.println(new StringBuffer("Loaded ").append(className).toString());
		}
	}

	private static class MethodsCommand implements Command {
		MethodsCommand() {
			//do nothing.
		}
		
		public void run(jcfe outer, String[] args) throws Exception {
			if (outer.cf == null) {
				throw new IllegalArgumentException("No class loaded");
			}
			Iterator iter = outer.cf.getMethodIter();
			while (iter.hasNext()) {
				System.out.println(iter.next());
			}
		}
	}

	private static class MethodCommand implements Command {
		MethodCommand() {
			//do nothing.
		}
		
		public void run(jcfe outer, String[] args) throws Exception {
			if (outer.cf == null) {
				throw new IllegalArgumentException("No class loaded");
			}
			method_info mi = outer.cf.getMethod(args[1]);
			if (mi != null) {
				// A method with no Code attribute gives null here, and the exception that follows
				// is printed by run.
				CodeAttribute ca = mi.getCodeAttribute();
				System.out.println(opcode_info.convertBytesToOpcodeString(ca, outer.cf));
			} else {
				System.out.println("Method not found");
			}
		}
	}

	private static interface Command {
		void run(jcfe outer, String[] args) throws Exception;
	}
}
