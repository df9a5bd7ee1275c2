/*
 * Lets someone create the first user account when no user exists yet, and sends them to Login once
 * any user exists. The form edits a User created at render time, and a confirm-password check runs
 * after field validation. On success the user is stored, logged in and taken to LicenseImport.
 */
package com.ralreza.license.server.pages;

import com.ralreza.license.annotations.PublicPage;
import com.ralreza.license.server.entities.User;
import com.ralreza.license.server.services.AuthenticationService;

import javax.inject.Inject;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.PersistenceConstants;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

/**
 * Creates the first user when none exists yet.
 */
@PublicPage
public class FirstTime {

    @Property
    @Persist(PersistenceConstants.FLASH)
    private User user;

    @Property
    private String confirmPassword;

    @Environmental
    private ValidationTracker _validationTracker;

    @Inject
    private AuthenticationService _authenticationService;

    @Inject
    private ComponentResources _componentResources;

    @OnEvent(EventConstants.ACTIVATE)
    Object onActivate() {
        // Returning null renders this page; returning a page class redirects there, so the setup
        // form is reachable only while no user exists.
        return _authenticationService.hasUsers() ? Login.class : null;
    }

    @SetupRender
    void setupRender() {
        user = new User();
    }

    @OnEvent(value = EventConstants.VALIDATE, component = "createUser")
    void onValidate() {
        // Skipping when field errors already exist means the password comparison runs only on
        // input that passed field validation, and the form shows one kind of error at a time.
        if (_validationTracker.getHasErrors()) {
            return;
        }
        if (!confirmPassword.equals(user.getPassword())) {
            _validationTracker.recordError("Password do not match");
        }
    }

    @OnEvent(EventConstants.SUCCESS)
    Object onSuccess() {
        _authenticationService.addUser(user);
        _authenticationService.login(user);

        // Clears the flash-persisted user so the entered account details do not linger for the
        // next request after the redirect.
        _componentResources.discardPersistentFieldChanges();
        return LicenseImport.class;
    }
}
