/*
 * Field holder for the token JSON kept in the keychain, which WidgetHost.keychainTokens reads back
 * with Gson.
 */
package com.rendavia.iotty;

class Tokens {
    public String accessToken;
    public String refreshToken;
}
