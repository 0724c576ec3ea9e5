/*
 * Holds an ordered array of schema constants together with a name, description, status and
 * datatype. It answers lookups by Name, by string, by index and by raw value. setConstants
 * rebuilds both hash indexes from the array, so the array and the maps agree only when constants
 * are set through that method. String lookups first go through Name.findName. getConstant throws
 * NotFoundException where hasConstant returns false. toString renders the list by calling print
 * with a four-space indenting writer.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

public final class ConstantListImpl extends ConstantsList {
	
	private HashMap<Name, SchemaConstant> constantsByName;
	private HashMap<Object, SchemaConstant> constantsByRawValue;
	private SchemaConstant[] constants; 
	private Object userData;
	private Name name;
	private String description;
	private Schema.Status status;
	private Schema.Datatype datatype;
	
	@Override
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	@Override
	public Name name() {
		return name;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public Schema.Status status() {
		return status;
	}

	@Override
	public Schema.Datatype datatype() {
		return datatype;
	}

	@Override
	public Object userData() {
		return userData;
	}

	@Override
	public boolean hasConstant(Name symbol) {
		SchemaConstant constant = constantsByName.get(symbol);
		return (constant != null);
	}

	@Override
	public boolean hasConstant(String symbol) {
		Name name = Name.findName(symbol);
		
		// When findName yields no Name, the answer is false and no map lookup happens.
		if (name != null)
			return hasConstant(name);
		
		return false;
	}

	@Override
	public Constant getConstant(Name symbol) {
		SchemaConstant constant = constantsByName.get(symbol);
		
		if (constant == null)
			throw new NotFoundException("Constant " + symbol.toString()
				+ " does not exist");
		
		return constant;
	}

	@Override
	public Constant getConstant(String symbol) {
		Name name = Name.findName(symbol);
		
		if (name == null)
			throw new NotFoundException("Constant " + symbol + " does not exist");
		
		return getConstant(name);
	}

	@Override
	public int numConstants() {
		// constants is null until setConstants runs, so this method and constantAt require
		// setConstants to have been called first.
		return constants.length;
	}

	@Override
	public Constant constantAt(int index) {
		return constants[index];
	}

	public void setConstants(SchemaConstant[] constants) {
		this.constants = constants;
		
		constantsByName = new HashMap<Name, SchemaConstant>();
		
		// If two constants share a name, the later one in the array replaces the earlier one in
		// this map, while the array keeps both.
		for (int i = 0; i < constants.length; ++i)
			constantsByName.put(constants[i].name(), constants[i]);
		
		constantsByRawValue = new HashMap<Object, SchemaConstant>();
		
		// Duplicate raw values resolve the same way: the last constant in the array wins.
		for (int i = 0; i < constants.length; ++i)
			constantsByRawValue.put(constants[i].getRawValue(), constants[i]);
	}

	public void setDatatype(Schema.Datatype type) {
		this.datatype = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(Name name) {
		this.name = name;		
	}

	public void setStatus(Schema.Status status) {
		this.status = status;
	}
	
	/**
	 * Compares with equals in a linear scan, so matching depends on the constant's equality rather
	 * than on its name.
	 */
	protected boolean contains(SchemaConstant constant) {
		for (int i = 0; i < constants.length; ++i) {
			if (constants[i].equals(constant))
				return true;
		}
		
		return false;
	}

	/**
	 * Returns the first matching position. For a three-element array with no match, the loop ends
	 * at i == 3 and the method returns -1.
	 */
	public int indexOf(SchemaConstant constant) {
		for (int i = 0; i < constants.length; ++i) {
			if (constants[i].equals(constant))
				return i;
		}
		
		return -1;

	}

	public String toString() {
		try {
			StringWriter out = new StringWriter();
			print(new IndentingWriter(out, 4));
			return out.toString();
		} catch (IOException ioe) {
			// Unexpected...
			return "";
		}
	}

	void print(IndentingWriter writer) throws IOException {
		writer.indent();
		writer.write(name.toString());
		// Status is printed only when it differs from ACTIVE, the value the constructor sets.
		if (status != Schema.Status.ACTIVE) {
			writer.write("(" + status.toString() + ")");
		}
		writer.write("(" + datatype.toString() + ") {");
		writer.increaseIndent();
		// The null check lets a list print before setConstants has run; the body between the
		// braces is then empty.
		if (constants != null) {
			for (int i = 0; i < constants.length; ++i) {
				constants[i].print(writer);
			}
		}
		writer.decreaseIndent();
		writer.indent();
		writer.write("} // End ConstantsList");
		writer.newLine();
	}

	public ConstantListImpl() {
		userData = null;
		constantsByName = new HashMap<Name, SchemaConstant>();
		constantsByRawValue = new HashMap<Object, SchemaConstant>();
		this.status = Schema.Status.ACTIVE;
	}

	/**
	 * Unlike getConstant, this lookup returns null instead of throwing when no constant has the
	 * given raw value.
	 */
	protected SchemaConstant constantForRawValue(Object value) {
		return constantsByRawValue.get(value);
	}
}
