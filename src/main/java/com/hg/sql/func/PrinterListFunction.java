/*
 * Lists the print services found by the Java print service API as a one-column NAME row set, with
 * one row per service. The result type is set to 9001.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterListFunction extends Function {
	public PrinterListFunction() {
		minParam = 0;
		maxParam = 0;
	}
	
	@Override
	protected Object calculate(HashMap paramValues) throws HgException {
		ArrayList ltFields = new ArrayList();
		ltFields.add(new Field("NAME", Types.VARCHAR));

		// A null flavor and a null attribute set apply no filter, so every service the lookup
		// finds is listed.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
 
		RowSet resultSet = new RowSet(ltFields);
		for (int i=0; i<services.length; i++) {
			resultSet.add().set("NAME", services[i].getName());
		}
		
		resDataType = 9001;
		return resultSet;
	}
}
