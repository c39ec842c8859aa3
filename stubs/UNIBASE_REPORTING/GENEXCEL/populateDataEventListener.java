/*
 * Stand-in for the vendor's reporting library (UNIBASE_REPORTING.GENEXCEL), which is not
 * here: told of the progress of GENEXCEL.populateData().
 */
package UNIBASE_REPORTING.GENEXCEL;

import java.util.EventListener;

public interface populateDataEventListener extends EventListener {

	void populateDataOccurred(populateDataEvent evt);
}
