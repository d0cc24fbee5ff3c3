/*
 * Receives smart card token insertion and removal events per slot id, plus token errors.
 */
package com.ixlalor.certeurope.framework.client.smartcard.service;

public interface SmartCardServiceDelegate {

	public void handleTokenInserted(Long slotId);

	public void handleTokenRemoved(Long slotId);

	public void handleTokenError(SmartCardServiceError error);

}
