/*
 * Holds a constraint type name and its list of constants and renders them as text. The type name
 * is written first, and the values are printed one indent level deeper through an IndentingWriter.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Constraint;
import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.io.StringWriter;

public final class ConstraintImpl extends Constraint {

	private Name constraintType = null;
	private ConstantListImpl values = null;

	public ConstraintImpl(Name ct, ConstantListImpl cl) {
		constraintType = ct;
		values = cl;
	}

	public Name constraintType() {
		return constraintType;
	}
	
	public ConstantsList values() {
		return values;
	}

	/**
	 * Prints through a four-space IndentingWriter into a StringWriter; an IOException gives an
	 * empty string.
	 */
	public String toString() {
		try {
			StringWriter writer = new StringWriter();
			print(new IndentingWriter(writer,4));
			return writer.toString();
		} catch (IOException e) {
			return "";
		}	
	}
	 
	void print(IndentingWriter writer) throws IOException {
		writer.indent();
		writer.write(constraintType + " ");
		// The increase and decrease of indent must pair, so the caller's writer returns to its
		// original indentation.
		writer.increaseIndent();
		values.print(writer);
		writer.decreaseIndent();
	}

}
