package com.sellalin.classfile;

import java.util.Vector;

/**
 * A flag value with its name.
 */
public class FlagChoice {
	final int value;

	final String name;

	public FlagChoice(int value, String name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * @return the names of the choices whose bits are set in flags
	 */
	public static Vector getBitmaskNames(short flags, FlagChoice[] choices) {
		Vector names = new Vector();
		for (int n = 0; n < choices.length; n++) {
			if ((flags & choices[n].value) != 0) {
				names.addElement(choices[n].name);
			}
		}
		return names;
	}
}
