/*
 * Returns the character code of the first character of its text parameter as a BIGINT, or 0 for
 * empty text.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncAscii extends Function {

    public FuncAscii() {
        minParam = maxParam = 1;
        defParams.add( new FuncParam( "CHAR", Types.VARCHAR ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        resDataType = Types.BIGINT;
        String item = MapValues.getString( vars, "CHAR", "" );

        if ( item.length() > 0 ) {
            if ( item.length() > 1 ) item = item.substring( 0, 1 );

            // For a one-character String, hashCode equals that character's UTF-16 code, so "A"
            // gives 65 and "Abc" also gives 65.
            long val = item.hashCode();

            return new Long( val );
        } else return new Long( 0 );
    }
}
