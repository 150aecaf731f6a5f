package com.galvonex.custservice.DataModels;

/**
 * Reply of Profile/Register after decryption, {result, msg}; the callers only parse it.
 */
public class modelBasic2 {
    private String result;
    private String msg;
}
