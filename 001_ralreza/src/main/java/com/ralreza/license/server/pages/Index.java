/*
 * Sends each visitor onward: to Login when at least one user exists, otherwise to FirstTime to
 * create the first one.
 */
package com.ralreza.license.server.pages;

import com.ralreza.license.annotations.PublicPage;
import com.ralreza.license.server.services.AuthenticationService;

import org.apache.tapestry5.ioc.annotations.Inject;

@PublicPage
public class Index {
    
    @Inject
    private AuthenticationService _authenticationService;
    
    Object onActivate() {
        return _authenticationService.hasUsers() ? Login.class : FirstTime.class;
    }

}
