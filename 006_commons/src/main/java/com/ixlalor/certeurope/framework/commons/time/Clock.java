/*
 * Returns a new Joda DateTime for the current instant in the default time zone on each call.
 */
package com.ixlalor.certeurope.framework.commons.time;

import org.joda.time.DateTime;

public class Clock {
    public DateTime getNow() {
        return new DateTime();
    }
}
