/*
 * User PIN rules with no overrides, so every rule is inherited from PinPolicy.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.idprimemd840;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.PinPolicy;

public class UserPinPolicyIDPrimeMD840 extends PinPolicy {

}
