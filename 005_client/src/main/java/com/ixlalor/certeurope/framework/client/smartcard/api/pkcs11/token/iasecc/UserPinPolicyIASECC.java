/*
 * User PIN rule set that adds nothing, so every rule comes from PinPolicy.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.iasecc;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.PinPolicy;

public class UserPinPolicyIASECC extends PinPolicy {
}
