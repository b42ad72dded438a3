package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

/**
 *  defines a condition to be tested on inserting or updating rows.
 */
public class ConditionCheck extends NamedFlag {

    /**
     * condition to test
     */
    public Condition condition;

    /**
     * The condition is parsed without a block scope.
     */
    public ConditionCheck( String name, String cond, boolean enabled ) {
        super( name, enabled );

        condition = new Condition( null, cond );
    }

    /**
     * tests if a row satisfies the check condition.
     * @param conn database connection
     * @param r row to test
     * @throws HgException on error
     */
    public void check( Session conn, Row r ) throws HgException {
        if ( enabled ) {
            // The row is set on the shared condition before each evaluation, so checks on one
            // instance must not run concurrently.
            condition.row = r;

            if ( !condition.evaluate( conn ) ) {
                throw new HgException( ResourceUtil.getString( "check.1", new String[] { name, condition.getSql() } ) );
            }
        }
    }
}
