/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters, or an empty string if
 * hashing fails.
 */
package com.belbero.pnsm;

import java.security.MessageDigest;

class PNSM_Extension {

    // region Methods

    static String md5(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(data.getBytes());
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : array) {
                // Masking with 255 maps a negative byte into 0 to 255, so -1 prints as FF.
                stringBuilder.append(String.format("%02X", b & 255));
            }

            return stringBuilder.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    // endregion Methods

}
