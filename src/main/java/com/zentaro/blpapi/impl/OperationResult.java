/*
 * Holds the immutable outcome of an operation: a numeric code where 0 means success, plus
 * description, source, category and details text. A result can be built from a code alone, from
 * explicit text fields or from a SubscriptionFailureInfo.
 */
package com.zentaro.blpapi.impl;

public final class OperationResult {
    private final int code;
    private final String description;
    private final String source;
    private final String category;
    private final String details;
    /**
     * Code 0 with an empty description, source "local", category "UNCLASSIFIED" and empty details.
     */
    public static final OperationResult SUCCESS = new OperationResult();
    public static final OperationResult GENERIC_ERROR = OperationResult.of(-1);

    /**
     * The zero check runs only when assertions are enabled; otherwise of(0) returns a new instance
     * with the same fields as SUCCESS.
     */
    public static OperationResult of(int resultCode) {
        assert resultCode != 0 : "resultCode=0 means SUCCESS";
        return new OperationResult(resultCode);
    }

    private OperationResult() {
        this(0);
    }

    private OperationResult(int resultCode) {
        this(resultCode, "", "local");
    }

    public OperationResult(int resultCode, String description, String source) {
        this(resultCode, description, source, "UNCLASSIFIED", "");
    }

    public OperationResult(int resultCode, String description, String source, String category, String details) {
        this.code = resultCode;
        this.description = description;
        this.source = source;
        this.category = category;
        this.details = details;
    }

    /**
     * A SUCCESS result maps to code 0; otherwise an explicit numeric result code takes precedence
     * over the enum's integer value. The text fields come from the info's result text, source id,
     * category and subcategory.
     */
    public OperationResult(SubscriptionFailureInfo resultCode) {
        if (resultCode.getResult() == ErrorCode.SUCCESS) {
            this.code = 0;
        } else if (resultCode.getResultCode() == null) {
            this.code = resultCode.getResult().toInt();
        } else {
            this.code = resultCode.getResultCode();
        }
        
        this.description = resultCode.getResultText();
        this.source = resultCode.getSourceId();
        this.category = resultCode.getCategory();
        this.details = resultCode.getSubcategory();
    }

    public boolean isError() {
        return this.code != 0;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSource() {
        return this.source;
    }

    public String getCategory() {
        return this.category;
    }

    public String getDetails() {
        return this.details;
    }

    @Override
    public String toString() {
        // Error results print code, description and source; every success prints "OK".
        return this.isError() ? this.code + " (" + this.description + "), source " + this.source : "OK";
    }
}
