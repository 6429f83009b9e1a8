package com.apptimize;

/**
 * Comparison and combination operators of a {@link TargetingRule}.
 */
enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    CONTAINS_MATCHING_MAP,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDETERMINED,
    IS_DETERMINED,
    IS_NULL,
    IS_NOT_NULL,
    EXISTS,
    NOT_EXISTS,
    IS_KNOWN_OPERATOR,
    IS_UNKNOWN_OPERATOR,
    UNKNOWN;

    /**
     * The operator written as {@code name}; {@link #UNKNOWN} for null or an unknown name (never null).
     */
    static Operator fromString(String name) {
        if (name != null) {
            for (Operator operator : values()) {
                if (operator.name().equals(name)) {
                    return operator;
                }
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name();
    }
}
