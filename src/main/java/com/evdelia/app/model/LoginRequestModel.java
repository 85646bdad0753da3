/*
 * Public, unchecked holder for the four values of a login request.
 */
package com.evdelia.app.model;

public class LoginRequestModel {
    public String username;
    public String password;
    public String clientId;
    public String grantType;
}
