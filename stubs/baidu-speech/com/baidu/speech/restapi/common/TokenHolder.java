// Stand-in for the Baidu speech REST demo's token holder (com.baidu.speech.restapi.common.TokenHolder),
// written from this project's callers; not the maker's code. A sign-in stand-in: no server, resfresh()
// just makes a local token.
package com.baidu.speech.restapi.common;

public class TokenHolder {
    private final String scope;
    private String token;

    public TokenHolder(String appKey, String secretKey, String scope) {
        this.scope = scope;
    }

    /** null until resfresh() ran. */
    public String getToken() {
        return token;
    }

    public void resfresh() {
        token = "local-" + scope;
    }
}
