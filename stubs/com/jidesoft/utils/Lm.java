/*
 * Stand-in for JIDE's commercial licence check, which is not served. There is no licence to
 * verify, so verifyLicense always refuses; UVTerm.main catches the refusal and carries on
 * without the JIDE look and feel.
 */
package com.jidesoft.utils;

public class Lm {

	public static void verifyLicense(String company, String project, String key) {
		throw new RuntimeException("JIDE licence not verified: stand-in refuses");
	}
}
