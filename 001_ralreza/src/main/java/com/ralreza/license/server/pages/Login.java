/*
 * Signs in an existing user, and redirects to FirstTime while no user exists. The form validation
 * looks up the user by name and checks the password, recording one generic error for an unknown
 * name or a wrong password. On success the user is logged in, the session-persisted fields are
 * cleared, and the browser goes to LicensesStatus if licenses are stored, otherwise to
 * LicenseImport.
 */
package com.ralreza.license.server.pages;

import com.ralreza.license.annotations.PublicPage;
import com.ralreza.license.server.entities.User;
import com.ralreza.license.server.services.AuthenticationService;
import com.ralreza.license.server.services.LicenseService;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.beaneditor.Validate;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.ioc.annotations.Inject;

/**
 * Login.
 */
@PublicPage
public class Login {

    @InjectComponent
    private Form login;

    /**
     * The username is kept in the session so it is still filled in after a failed attempt. The
     * password is not kept.
     */
    @Property
    @Persist
    @Validate("required,regexp=^[a-zA-Z0-9_-]+$")
    private String username;

    @Property
    @Validate("required")
    private String password;

    @Inject
    private AuthenticationService _authenticationService;

    @Inject
    private Messages messages;

    @Persist("entity")
    private User user;

    @Inject
    private ComponentResources _componentResources;

    @Inject
    private LicenseService _licenseService;

    Object onActivate() {
        return _authenticationService.hasUsers() ? null : FirstTime.class;
    }

    void onValidateFromLogin() {
        user = _authenticationService.findUser(username);
        // Giving the same message for both cases means the error does not reveal whether the
        // username exists.
        if (user == null || !_authenticationService.isValid(user, password)) {
            String errorMessage = messages.get("invalid-login");
            login.recordError(errorMessage);
        }
    }

    Object onSuccessFromLogin() {
        // The user is looked up again by the validated username before logging in.
        user = _authenticationService.findUser(username);
        _authenticationService.login(user);
        // Clears the persisted username and user, so they are not kept in the session after login.
        _componentResources.discardPersistentFieldChanges();
        return _licenseService.hasLicenses() ? LicensesStatus.class : LicenseImport.class;
    }

}
