package com.ralreza.license.server.services;

import com.ralreza.license.server.entities.User;

/**
 * The administrators: their passwords, and who is logged in to this session.
 */
public interface AuthenticationService
{
    boolean isValid(User user, String password);

    String hashPassword(User user);

    boolean isLoggedIn();

    void login(User user);

    void logout();

    User findUser(String username);

    void addUser(User user);

    boolean hasUsers();

    void deleteUsers();
}
