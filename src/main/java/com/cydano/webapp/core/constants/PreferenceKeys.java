/*
 * Keys for stored preferences, plus the PEM-encoded RSA public key used to check response
 * signatures.
 */
package com.cydano.webapp.core.constants;

public class PreferenceKeys {
    public static final String FIRST_LAUNCH = "first_launch";
    public static final String AGREEMENT_AGREED = "agreement_agreed";
    
    /**
     * HttpUtils.verifySignature passes this to RSAUtils.verify for responses whose request asks
     * for high-security checking; if the key did not match the server's, every such response would
     * fail verification.
     */
    public static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxsxCvxGmOLb44BqGn18h\n" +
            "dt4sWC6TWdcsdwiqsqKoLeWL8XLj5uEFsOb8V4Osu63QKGqqUT42gyWiEvXVqBKf\n" +
            "73t82sg/LupsCPAWBMPWGIm98yc51ppNaFf2wxIc8stTM5Ya33PWy5xRiDBO2nCe\n" +
            "jZjrkB3P6CEAa4/yxo7vKheiJLi4L0Trg1w8DEpV4Seu0VJyX2LplnZBoOrCjkc2\n" +
            "HlVubFrRqc5cbHjsPxDW/8CqcRr8ZHCsYtPRP/hoTlgi0f2tSdgvfj9+6QGcLJvq\n" +
            "96hn0UfOZ0ZNkmdF1sL/XNi5K0AI7Uy6B5Eqh4GgSmuvJ8urCVBk7u04y0rQw7Qu\n" +
            "fwIDAQAB\n" +
            "-----END PUBLIC KEY-----\n";
}
