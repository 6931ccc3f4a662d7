/*
 * Field holder for a token refresh answer, its field names matching the JSON keys the refresh
 * endpoint returns.
 */
package com.rendavia.iotty;

class RefreshTokenResponse {
    public String access_token;
    public String refresh_token;
    public String id_token;
    public long expires_in;
}
