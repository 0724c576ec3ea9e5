/*
 * Holds a fixed array of constraints and also indexes them by constraint type, so lookup by name
 * needs no scan. Index access and printing keep the array's order. toString renders the list
 * through writeTo with a four-space IndentingWriter, and gives an empty string if writing fails.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constraint;
import com.zentaro.blpapi.ConstraintsList;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

public final class ConstraintsListImpl extends ConstraintsList {
    private HashMap<Name, ConstraintImpl> constraintsByType;
    private ConstraintImpl[] constraints;

    public ConstraintsListImpl(ConstraintImpl[] constraints) {
    	this.constraintsByType = new HashMap<Name, ConstraintImpl>();
    	this.constraints = constraints;
    	int length = constraints.length;
    	// If two constraints share a type, the later one wins in the map, but both stay in the
    	// array and both count in numConstraints.
    	for (int i = 0; i < length; i++) {
    		constraintsByType.put(constraints[i].constraintType(), constraints[i]);
    	}
    }
    
    @Override
    public boolean hasConstraint(Name name) {
    	return constraintsByType.containsKey(name);
    }
    
    @Override
    public Constraint constraint(Name name) {
    	// An absent type throws NotFoundException instead of returning null.
    	if (!hasConstraint(name)) {
    		throw new NotFoundException(name.toString() +
    				" does not exist in the constraints list.");
    	}
    	ConstraintImpl c = constraintsByType.get(name);
    	if (c == null) {
    		throw new NotFoundException(name.toString() +
    				" does not exist in the constraints list.");
    	}
    	return c;
    }

    @Override
    public int numConstraints() {
    	return constraints.length;
    }

    @Override
    public Constraint constraintAt(int i) {
    	// An index outside 0..numConstraints()-1 throws from the array access.
    	return constraints[i];
    }

    @Override
    public String toString() {
    	try {
    		StringWriter writer = new StringWriter();
    		writeTo(new IndentingWriter(writer, 4));
    		return writer.toString();
    	} catch (IOException e) {
    		return "";
    	}
    }

    /**
     * Writes the opening line at the current level and lets each constraint print itself one level
     * deeper. It then closes at the starting level. increaseIndent ends the opening line, but the
     * closing line needs its own newLine.
     */
    void writeTo(IndentingWriter s) throws IOException {
    	s.indent();
    	s.write("Constraints {");
    	s.increaseIndent();
    	if (constraints != null) {
    		for(int i = 0; i < constraints.length; i++) {
    			constraints[i].print(s);
    		}
    	}
    	s.decreaseIndent();
    	s.indent();
    	s.write("} // End ConstraintsList");
    	s.newLine();
    }
}
