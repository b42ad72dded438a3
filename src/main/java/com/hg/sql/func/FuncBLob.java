/*
 * Creates a binary large object under the LobStore root, writes the text parameter into it when
 * that text is non-empty, and returns the object's name.
 */
package com.hg.sql.func;

import com.hg.sql.BlobWriter;
import com.hg.sql.FuncParam;
import com.hg.sql.LobStore;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncBLob extends Function {

    public FuncBLob() {
        minParam = 0;
        maxParam = 1;
        defParams.add( new FuncParam( "value", Types.VARCHAR ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        BlobWriter br = new BlobWriter( LobStore.getRoot() );
        String val = MapValues.getString( vars, "value", "" );
        // With no argument, or with empty text, nothing is written, and the name of the empty
        // object is still returned.
        if ( val.length() > 0 ) br.write( val );

        return br.name;
    }
}
