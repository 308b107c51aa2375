/*
 * Holds the single fixed base URL of the remote API behind a static getter.
 */
package com.elvetra.libs.account;

public class ApiConfig {

    public static String getBaseUrl(){
        return "https://api.vocab-service.example/v2";
    }

}
