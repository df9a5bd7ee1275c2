package com.ralreza.license.server.services;

import com.ralreza.license.util.SignedResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry5.http.services.Response;

/**
 * Checks the signature of a client server's request and signs the answer.
 */
public interface SignerService
{
    boolean isSigned(HttpServletRequest request);

    void sign(HttpServletRequest request, Response response, SignedResponse signedResponse) throws IOException;
}
