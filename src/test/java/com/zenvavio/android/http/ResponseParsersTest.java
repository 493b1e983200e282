/*
 * Feeds raw reply bodies to the server reply parsers and checks the status each reports and the
 * fields it exposes. The iab parsers report a ResponseStatus and the http ones a ServerResponse.
 * The cases are the same for both: result ok with a data object is VALID, result ko is INVALID, an
 * HTML doctype is MAINTENANCE, and anything else is SYSTEM_ERROR.
 */
package com.zenvavio.android.http;

import static org.junit.Assert.assertEquals;

import com.zenvavio.android.http.HttpPostRequestTask.ServerResponse;

import iab.HttpPostRequestTask.ResponseStatus;
import iab.IabResponse;
import iab.OAuthTokenResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server reply parsers: one shape, ok / ko / maintenance page / anything else. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    @Test
    public void oauthTokenReplies() {
        OAuthTokenResponse ok = new OAuthTokenResponse("{\"result\":\"ok\",\"data\":{\"url\":\"http://e/x\"}}");
        assertEquals(ResponseStatus.VALID, ok.getStatus());
        assertEquals("http://e/x", ok.getUrl());
        // A ko reply carries its reason and detail at the top level, beside result, not inside
        // data.
        OAuthTokenResponse ko = new OAuthTokenResponse("{\"result\":\"ko\",\"reason\":\"No account\",\"detail\":\"unknown_account\"}");
        assertEquals(ResponseStatus.INVALID, ko.getStatus());
        assertEquals("No account", ko.getErrorReason());
        assertEquals("unknown_account", ko.getErrorDetail());
        // An HTML page, even an empty one, counts as maintenance rather than as a broken reply.
        assertEquals(ResponseStatus.MAINTENANCE, new OAuthTokenResponse("<!DOCTYPE html><html></html>").getStatus());
        // result ok on its own is not enough: with no data object, and so no url, the reply is
        // treated as broken.
        assertEquals(ResponseStatus.SYSTEM_ERROR, new OAuthTokenResponse("{\"result\":\"ok\"}").getStatus());
        // Plain text that is neither JSON nor HTML lands in SYSTEM_ERROR.
        assertEquals(ResponseStatus.SYSTEM_ERROR, new OAuthTokenResponse("Internal Server Error").getStatus());
    }

    @Test
    public void loginResetAndPurchaseRepliesReadTheirOwnFields() {
        assertEquals("http://e/x", new LoginResponse("{\"result\":\"ok\",\"data\":{\"url\":\"http://e/x\"}}").getUserUrl());
        // A ko with no reason field is still INVALID.
        assertEquals(ServerResponse.INVALID, new LoginResponse("{\"result\":\"ko\"}").getServerResponse());
        ResetPasswordResponse sent = new ResetPasswordResponse("{\"result\":\"ok\",\"data\":{\"message\":\"Sent\"}}");
        assertEquals(ServerResponse.VALID, sent.getServerResponse());
        assertEquals("Sent", sent.getMessage());
        // Here the ko reason is read through getErrorMessage, not getErrorReason.
        assertEquals("Unknown", new ResetPasswordResponse("{\"result\":\"ko\",\"reason\":\"Unknown\"}").getErrorMessage());
        // An empty data object is enough for a purchase reply to be VALID.
        assertEquals(ResponseStatus.VALID, new IabResponse("{\"result\":\"ok\",\"data\":{}}").getStatus());
        assertEquals(ResponseStatus.INVALID, new IabResponse("{\"result\":\"ko\",\"reason\":\"Unknown purchase.\"}").getStatus());
        assertEquals(ServerResponse.MAINTENANCE, new LoginResponse("<!DOCTYPE html>").getServerResponse());
    }
}
