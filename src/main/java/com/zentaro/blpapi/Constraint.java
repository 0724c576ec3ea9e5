package com.zentaro.blpapi;

/**
 * Constraint
 */
public abstract class Constraint {

    /**
     * @return the type of this constraint
     */
    public abstract Name constraintType();

    /**
     * @return Returns the list of values for the constraint
     */
    public abstract ConstantsList values();

}
