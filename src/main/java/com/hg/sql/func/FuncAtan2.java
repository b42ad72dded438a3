/*
 * Returns the angle in radians of the point whose y is ITEM1 and x is ITEM2, using Math.atan2, as
 * a DOUBLE.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncAtan2 extends Function {

    public FuncAtan2() {
        minParam = maxParam = 2;
        defParams.add( new FuncParam( "ITEM1", Types.DOUBLE ) );
        defParams.add( new FuncParam( "ITEM2", Types.DOUBLE ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        resDataType = Types.DOUBLE;
        double item1 = ValueConverter.toDoubleOrZero( vars.get( "ITEM1" ) );
        double item2 = ValueConverter.toDoubleOrZero( vars.get( "ITEM2" ) );
        // ITEM1 is the y argument, so ATAN2(1, 0) gives π/2 and ATAN2(0, -1) gives π.
        return new Double( Math.atan2( item1, item2 ) );
    }
}
