/*
 * Stand-in for the vendor's reporting library (UNIBASE_REPORTING.GENEXCEL), which is not
 * here: the progress of GENEXCEL.populateData().
 */
package UNIBASE_REPORTING.GENEXCEL;

import java.util.EventObject;

public class populateDataEvent extends EventObject {

	private final int perc;

	public populateDataEvent(Object source, int perc) {
		super(source);
		this.perc = perc;
	}

	/** Percentage of the rows written so far (0-100). */
	public int getPerc() {
		return perc;
	}
}
