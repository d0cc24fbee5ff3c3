/*
 * Combines creating a new output and updating an existing one from the same input type.
 */
package com.ixlalor.certeurope.framework.apps.transformer;

public interface Transformer<OUTPUT, INPUT> extends Creator<OUTPUT, INPUT>, Updater<OUTPUT, INPUT> {

}
