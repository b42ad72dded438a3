package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Returns the hours component in a date.<br/>
	Devuelve las horas de una fecha.<br/>
	Renvoie les heures d’une date.<br/>
	Restituisce le ore di una data.<br/>
	</pre>
	@param date Date to consider (optional) / Fecha a considerar (opcional). Si no se especifica, se considera la fecha actual del sistema. / Date à considérer (facultatif). S’il n’est pas précisé, il considère la date du système actif / Data di riferimento (opzionale). Se non è specificata, si considera la data corrente di sistema.
*/

public class FuncHour extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncHour() {
		minParam=0;
		maxParam=1;
		defParams.add(new FuncParam("date", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// Parse date
		String strDate = MapValues.getString(vars,"date",DateUtil.nowDateTime());
		// An omitted date defaults to the current date-time text. Text that fails to parse also
		// falls back to now instead of raising an error.
		Date date;
		try {
			date = DateUtil.parseDateTime(strDate);
		} catch (Exception e) { date = new Date(); }			
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		resDataType = Types.BIGINT;
		// HOUR_OF_DAY ranges 0 to 23 in the default time zone. For example, 14:30 gives 14.
		return new Long(cal.get(Calendar.HOUR_OF_DAY));
	}

}
