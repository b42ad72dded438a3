package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;

/**
 * defines a unique constraint on columns of a table
 */
public class UniqueCheck extends NamedFlag {

    /**
     * reference to table
     */
    public Table table;

    /**
     * columns unique constraint applies to
     */
    public String[] keyColumns;

    /**
     * cols is kept as passed, not copied.
     */
    public UniqueCheck( String name, String cols[], boolean enabled ) {
        super( name, enabled );
        keyColumns = cols;
    }

    /**
     * checks if a row has duplicate key values.
     * @param conn database connection
     * @param r updated or inserted row
     * @throws HgException on error
     */
    public void checkUnique( Session conn, Row r ) throws HgException {
        if ( enabled ) {
            StringBuffer buf = new StringBuffer();

            for ( int i = 0; i < keyColumns.length; i++ ) {
                if ( i > 0 )
                    buf.append( " AND " );

                // Builds e.g. A='1' AND B='2' from the row's key values, quoted for the condition
                // parser.
                buf.append( keyColumns[i] + "=" + ExprUtil.quote( r.getString( keyColumns[i] ) ) );
            }

            // Any existing matching row fails, so this must run before the row is stored, or the
            // row would find itself.
            if ( table.query( conn, "", new Condition( null, buf.toString() ) ).size() > 0 )
                throw new HgException( "违反唯一约束" + name + ":" + Base64Codec.join( keyColumns, "," ) );
        }
    }

    /**
     * tests if the key columns of a table differ in two rows.
     * @param oldri older row
     * @param newri newer row
     * @return true if key has changed
     */
    public boolean isKeyChanged( Row oldri, Row newri ) {
        boolean keyChanged = false;

        for ( int i = 0; i < keyColumns.length; i++ ) {
            // Compares the old and new values null-safely, so a key column holding null is compared
            // too.
            if ( !java.util.Objects.equals( oldri.get( keyColumns[i] ), newri.get( keyColumns[i] ) ) ) {
                keyChanged = true;
                break;
            }
        }

        return keyChanged;
    }

}
