/*
 * Maps an administrator row that holds what a password check needs: the hash, its salt and the
 * iteration count. User.byUsername fetches one administrator by name.
 */
package com.ralreza.license.server.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.tapestry5.beaneditor.NonVisual;

/**
 * An administrator. The password is stored as a PBKDF2 hash with its salt and iteration count.
 */
@Entity
@Table(name = "users")
@NamedQueries({
        @NamedQuery(name = "User.byUsername", query = "SELECT user FROM User user WHERE user.username = :username")
})
public class User
{
    // @NonVisual keeps the generated key out of Tapestry's bean editors and displays, so forms
    // built from this class show only the other properties.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @NonVisual
    private Long id;

    // Because usernames are unique, a User.byUsername lookup matches at most one row, which suits
    // a unique-result query.
    @Column(nullable = false, unique = true)
    private String username;

    @Column(nullable = false)
    private String password;

    // Unlike username and password, salt may be null in the table, and the primitive iterations is
    // 0 on a new User until it is set.
    private String salt;

    private int iterations;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(final String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }

    public String getSalt()
    {
        return salt;
    }

    public void setSalt(final String salt)
    {
        this.salt = salt;
    }

    public int getIterations()
    {
        return iterations;
    }

    public void setIterations(final int iterations)
    {
        this.iterations = iterations;
    }
}
