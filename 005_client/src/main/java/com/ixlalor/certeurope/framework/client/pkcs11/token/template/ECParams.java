package com.ixlalor.certeurope.framework.client.pkcs11.token.template;

public class ECParams {

    int length;

    public ECParams(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
