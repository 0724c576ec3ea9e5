/*
 * A named constant from a schema, holding a description, a status that starts as ACTIVE, a
 * datatype and an untyped raw value. Package-private setters fill these fields while the schema is
 * built. The typed getters cast the raw value to one exact wrapper class and turn a
 * ClassCastException into an InvalidConversionException naming the stored datatype. There is no
 * widening: an Integer value read through getValueAsInt64 fails.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

public final class SchemaConstant extends Constant {

	/**
	 * Opaque to this class: set and returned unchanged.
	 */
	private Object userData = null;
    private Object rawValue;
	private Name name;
	private Name[] enumNames = null;
	private String description;
	private Schema.Status status = Schema.Status.ACTIVE;
    private Schema.Datatype datatype;

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public Name name() {
		return name;
	}

	public String description() {
		return description;
	}

	public Schema.Status status() {
		return status;
	}

    public Schema.Datatype datatype() {
        return datatype;
    }

	public Object getRawValue() {
		return rawValue;
	}

    /**
     * A null raw value unboxes with a NullPointerException here and in the other primitive
     * getters, which is not converted.
     */
    public char getValueAsChar() {
        try {
            return ((Character)rawValue).charValue();
        } catch(java.lang.ClassCastException e) {
            throw new InvalidConversionException("Cannot convert from: " +
                    datatype() + " to char");
        }
    }

    public int getValueAsInt32() {
        try {
            return ((Integer)rawValue).intValue();
        } catch(java.lang.ClassCastException e) {
            throw new InvalidConversionException("Cannot convert from: " +
                    datatype() + " to Int32");
        }
    }

    public long getValueAsInt64() {
        try {
            return ((Long)rawValue).longValue();
        } catch(java.lang.ClassCastException e) {
            throw new InvalidConversionException("Cannot convert from: " +
                    datatype() + " to Int64");
        }
    }

    public double getValueAsFloat64() {
        try {
            return ((Double)rawValue).doubleValue();
        } catch(java.lang.ClassCastException e) {
            throw new InvalidConversionException("Cannot convert from: " +
                    datatype() + " to Float64");
        }
    }

    public float getValueAsFloat32() {
         try {
            return ((Float)rawValue).floatValue();
        } catch(java.lang.ClassCastException e) {
            throw new InvalidConversionException("Cannot convert from: " +
                    datatype() + " to Float32");
        }
    }

    /**
     * Casting null succeeds, so a null raw value comes back as null here and from the Datetime
     * getters.
     */
    public String getValueAsString() {
         try {
            return ((String)rawValue);
        } catch(java.lang.ClassCastException e) {
            throw new InvalidConversionException("Cannot convert from: " +
                    datatype() + " to String");
        }
    }

    public Datetime getValueAsDatetime() {
         try {
            return ((Datetime)rawValue);
        } catch(java.lang.ClassCastException e) {
            throw new InvalidConversionException("Cannot convert from: " +
                    datatype() + " to Date/time");
        }
    }

    /**
     * Dates and times share the Datetime getter; the datatype is not checked here.
     */
    public Datetime getValueAsDate() {
        return getValueAsDatetime();
    }

    public Datetime getValueAsTime() {
        return getValueAsDatetime();
    }


    public Object userData() {
		return userData;
	}

	/**
	 * Equality rests on the name alone, so two constants with the same name but different values
	 * are equal.
	 */
	public boolean equals(Object o) {
		if(o == null) return false;
		if(o instanceof SchemaConstant) {
			SchemaConstant c = (SchemaConstant)o;
			return name.equals(c.name());
		}
		else return false;
	}

    void setDatatype(Schema.Datatype datatype) {
        this.datatype = datatype;
    }

    void setDescription(String description) {
		this.description = description;
	}

	void setName(Name name) {
		this.name = name;
	}

	void setStatus(Schema.Status status) {
		this.status = status;
	}

	void setValue(Object obj) {
		rawValue = obj;
	}

	public String toString() {
		return name.toString();
	}

	/**
	 * Writes the name, the status in parentheses unless it is ACTIVE, then " = " and the raw
	 * value's string form, ending the line.
	 */
	void print(IndentingWriter writer) throws IOException {
		writer.indent();
		writer.write(name.toString());
		if(status != Schema.Status.ACTIVE) {
			writer.write("(" + status.toString() + ")");
		}
		writer.write(" = " + rawValue);
		writer.newLine();
	}
}
