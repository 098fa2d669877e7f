/*
 * Holds an expiration date parsed from strict dd/MM/yyyy text, or taken from the current moment,
 * and renders it as an Oracle to_date expression or as yyyy-MM-dd text for Kerberos.
 */
package fr.seltatix.openicf.connectors.computing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpirationDate {
	
	private Date _date;
	private String _initFormat;
	
	public ExpirationDate (String dateAttribute) throws ParseException {
		 SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		 // Non-lenient parsing makes "31/02/2020" throw ParseException instead of rolling into
		 // March.
		 format.setLenient(false);
		 _date = format.parse(dateAttribute);
		 // Reformatting normalizes input, so "1/2/2020" is stored as "01/02/2020".
		 _initFormat = format.format(_date);
	}
	public ExpirationDate () throws ParseException {
		 _date = new Date();
		 _initFormat = new SimpleDateFormat("dd/MM/yyyy").format(_date);
	}

    public String formatOracle() {
		return "to_date('"+_initFormat+"', 'DD/MM/YYYY')";
	}

	public String formatKrb() {
        return new SimpleDateFormat("yyyy-MM-dd").format(_date); 
	}
	

}
