package com.zentaro.blpapi;

/**
 * List of Constraints
 */
public abstract class ConstraintsList {

    /**
     * 
     * @param type : search by constraintType
     * @return return true if constraint type is in list
     */
    public abstract boolean hasConstraint(Name type);

    /**
     * 
     * @param type : search by constraintType
     * @return the constraint with this type
     */
    public abstract Constraint constraint(Name type);

    /**
     * @return number of constraints in the list
     */
    public abstract int numConstraints();

    /**
     * 
     * @param index position of the constraint to return
     * @return the Constraint at given position
     */
    public abstract Constraint constraintAt(int index);

}
