package com.hg.sql;

/**
 * expression that is linked to other elements of a block via a name.
 */
public class BlkExpr extends Statement2 {

    /**
     * unknown element type
     */
    public static final int TYPE_NONE = 0;
    /**
     * column element
     */
    public static final int TYPE_COLUMN = 1;
    /**
     * constant value element
     */
    public static final int TYPE_CONST = 2;
    /**
     * function element
     */
    public static final int TYPE_FUNC = 3;
    /**
     * parameter element
     */
    public static final int TYPE_PARAM = 4;
    /**
     * subquery element
     */
    public static final int TYPE_SUBQUERY = 5;

    /**
     * type of element
     */
    public int kind;
    /**
     * the expression this element refers to
     */
    public Condition expr;

    /**
     * Starts with empty SQL; kind and expr are assigned by the creator.
     */
    public BlkExpr( ParseContext s ) {
        super( s, "" );
    }
}
