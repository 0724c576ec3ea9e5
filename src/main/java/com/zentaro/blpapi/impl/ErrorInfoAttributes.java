/*
 * Holds three attribute values (a reason code, a bpuid and a source code) and exposes each to an
 * Encoder or a FieldVisitor together with its entry in the static ATTRIBUTES table. decode updates
 * one attribute chosen by id and stores whatever the visitor returns, while encode passes all
 * three in ordinal order. init runs from both the constructor and reset and restores the defaults:
 * reasonCode 0, bpuid and sourceCode null. Cloning is refused with CloneNotSupportedException.
 */
package com.zentaro.blpapi.impl;

public class ErrorInfoAttributes implements Attributes2 {

    /**
     * Returns the table entry for ordinals 0 to 2 and null for any other value, rather than
     * throwing as decode does.
     */
    public AttributeDefinition getAttributeInfo(int ordinal) {
        switch (ordinal) {
        case ATTRIBUTE_REASON_CODE:
            return ATTRIBUTES[ATTRIBUTE_REASON_CODE];
        case ATTRIBUTE_BPUID:
            return ATTRIBUTES[ATTRIBUTE_BPUID];
        case ATTRIBUTE_SOURCE_CODE:
            return ATTRIBUTES[ATTRIBUTE_SOURCE_CODE];
        default:
            return null;
        }
    }

    public ErrorInfoAttributes() {
        init();
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() {
        init();
    }

    /**
     * The visitor gets the current value and returns the value to keep, so a visitor that returns
     * its input leaves the field unchanged. An unknown id throws IllegalArgumentException instead
     * of returning a status, and every accepted id returns 0.
     */
    public final int decode(FieldVisitor visitor, int attributeid) {
        switch (attributeid) {
        case ATTRIBUTE_REASON_CODE:
            this.reasonCode = visitor.visit(
                    this.reasonCode,
                    ATTRIBUTES[ATTRIBUTE_REASON_CODE]);
            break;
        case ATTRIBUTE_BPUID:
            bpuid = visitor.visit(
                    bpuid,
                    ATTRIBUTES[ATTRIBUTE_BPUID]);
            break;
        case ATTRIBUTE_SOURCE_CODE:
            sourceCode = visitor.visit(
                    sourceCode,
                    ATTRIBUTES[ATTRIBUTE_SOURCE_CODE]);
            break;
        default:
            throw new IllegalArgumentException(
                    "Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    /**
     * Passes reason, bpuid and source in that fixed order and returns 0; bpuid and sourceCode
     * reach the encoder as null until something sets them.
     */
    public final int encode(Encoder encoder) {
        encoder.visit(
                this.reasonCode,
                ATTRIBUTES[ATTRIBUTE_REASON_CODE]);
        encoder.visit(
                this.bpuid,
                ATTRIBUTES[ATTRIBUTE_BPUID]);
        encoder.visit(
                this.sourceCode,
                ATTRIBUTES[ATTRIBUTE_SOURCE_CODE]);

        return 0;
    }

    public int getReasonCode() {
        return this.reasonCode;
    }

    public Long getBpuid() {
        return bpuid;
    }

    private final void init() {
        reasonCode = 0;
        bpuid = null;
        sourceCode = null;
    }

    public static final int ATTRIBUTE_REASON_CODE = 0;

    public static final int ATTRIBUTE_BPUID = 1;

    public static final int ATTRIBUTE_SOURCE_CODE = 2;

    /**
     * Each entry's array position must equal its ATTRIBUTE_ ordinal, because every lookup indexes
     * the array by that constant. Only the bpuid entry passes true as its fourth argument.
     */
    public static final AttributeDefinition[] ATTRIBUTES = {
            new AttributeDefinition(
                    ATTRIBUTE_REASON_CODE,
                    1,
                    "reason",
                    false),
            new AttributeDefinition(
                    ATTRIBUTE_BPUID,
                    1,
                    "bpuid",
                    true),
            new AttributeDefinition(
                    ATTRIBUTE_SOURCE_CODE,
                    1,
                    "source",
                    false)
    };
    private int reasonCode;
    private Long bpuid;
    /**
     * sourceCode has no getter here, so decode and encode are the only methods in this class that
     * touch it.
     */
    private Integer sourceCode;
}
