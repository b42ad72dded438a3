/*
 * Returns the arc tangent, in radians from -π/2 to π/2, of its single parameter as a DOUBLE.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncAtan extends Function {

    public FuncAtan() {
        minParam = maxParam = 1;
        defParams.add( new FuncParam( "ITEM", Types.DOUBLE ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        resDataType = Types.DOUBLE;
        double val = ValueConverter.toDoubleOrZero( vars.get( "ITEM" ) );
        return new Double( Math.atan( val ) );
    }
}
