/*
 * Averages the values collected for a group: ITEM arrives as a TypedStorage that holds every
 * value, and the sum is divided by their count.
 */
package com.hg.sql.func;

import com.hg.data.TypedStorage;
import com.hg.sql.FuncParam;
import com.hg.sql.ValueOps;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

public class FuncAvg extends GroupFunction {

    public FuncAvg() {
        minParam = 1;
        maxParam = 2;
        defParams.add( new FuncParam( "ITEM", Types.DOUBLE ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        Object val = null;
        TypedStorage item = ( TypedStorage ) vars.get( "ITEM" );

        // Sums with the storage's own type through ValueOps; for example, 2, 4 and 9 sum to 15,
        // and dividing by "3" gives 5.
        for ( int i = 0; i < item.size(); i++ ) {
            if ( i == 0 ) val = item.getObj( i );
            else val = ValueOps.addValues( val, item.getObj( i ), item.getType() );
        }

        if ( item.size() > 0 ) {
            val = ValueOps.divideValues( val, String.valueOf( item.size() ) );
            resDataType = Types.DOUBLE;
        } else {
            // With no values, result is set to Long.MAX_VALUE with type BIGINT, while the returned
            // val stays null.
            result = new Long( Long.MAX_VALUE );
            resDataType = Types.BIGINT;
        }

        return val;
    }
}
