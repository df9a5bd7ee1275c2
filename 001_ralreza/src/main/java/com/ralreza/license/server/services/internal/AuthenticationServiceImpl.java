/*
 * Hashes and checks user passwords with PBKDF2 and records the logged-in user in the HTTP session.
 * hashPassword draws a fresh random salt and stores the salt, the iteration count and the
 * hex-encoded derived key on the User. isValid later recomputes the key from those stored values
 * and compares it. findUser, addUser, hasUsers and deleteUsers delegate to the persistent storage
 * service, and addUser hashes the password before the entity is stored.
 */
package com.ralreza.license.server.services.internal;

import com.ralreza.license.server.entities.User;
import com.ralreza.license.server.services.AuthenticationService;
import com.ralreza.license.server.services.PersistentStorageService;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.inject.Inject;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.http.services.Session;

public class AuthenticationServiceImpl implements AuthenticationService {


    /**
     * A 16-byte salt is stored as 32 hex characters. A 256-bit key is 32 bytes, so the stored
     * password hash is 64 hex characters.
     */
    private static final int SALT_SIZE = 16;
    private static final int ITERATION_COUNT = 50000;
    private static final int KEY_LENGTH = 256;
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final String SESSION_ID = "SessionId";
    private final SecureRandom _secureRandom;
    /**
     * getInstance throws NoSuchAlgorithmException in a field initializer, which is why the
     * constructor declares that exception.
     */
    private final SecretKeyFactory _secretKeyFactory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);

    @Inject
    private Request _request;

    @Inject
    private PersistentStorageService _persistentStorageService;

    public AuthenticationServiceImpl() throws NoSuchAlgorithmException
    {
        _secureRandom = new SecureRandom();
    }

    @Override
    public boolean isValid(User user, String password) {

        try {
            byte[] salt = Hex.decodeHex(user.getSalt().toCharArray());
            int iterations = user.getIterations();

            String secret = generateSecret(salt, password, iterations);
            return secret.equals(user.getPassword());

        } catch (DecoderException | InvalidKeySpecException e) {
            // A salt that is not valid hex makes the check fail instead of raising an error.
            return false;
        }
    }

    /**
     * Replaces the user's password with the hashed password and updates the user's salt.
     * @param user the user
     * @return the hashed password, or null if unable to hash
     */
    @Override
    public String hashPassword(User user) {
        // The user's password field must hold the plaintext on entry. After the call it holds the
        // hash, so a second call would hash the hash.
        byte[] salt = generateSalt();

        try {
            String password = generateSecret(salt, user.getPassword(), ITERATION_COUNT);
            user.setPassword(password);
            user.setIterations(ITERATION_COUNT);
            user.setSalt(Hex.encodeHexString(salt));
            return user.getPassword();
        } catch (InvalidKeySpecException ignored) {
            return null;
        }
    }

    private String generateSecret(byte[] salt, String password, int iterations) throws InvalidKeySpecException {

        char[] passwordChars = password.toCharArray();
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passwordChars, salt, iterations, KEY_LENGTH);
        SecretKey secretKey = _secretKeyFactory.generateSecret(pbeKeySpec);
        byte[] encodedKey = secretKey.getEncoded();
        return Hex.encodeHexString(encodedKey);
    }

    @Override
    public boolean isLoggedIn()
    {
        // Passing false means a visitor without a session gets none created just by being checked.
        Session session = _request.getSession(false);
        return (session != null && session.getAttribute(SESSION_ID) != null);
    }

    @Override
    public void login(User user)
    {
        Session session = _request.getSession(true);
        // The User object itself is the session attribute, and isLoggedIn only tests that the
        // attribute is present.
        session.setAttribute(SESSION_ID, user);
    }

    private byte[] generateSalt()
    {
        byte[] salt = new byte[SALT_SIZE];
        _secureRandom.nextBytes(salt);
        return salt;
    }

    @Override
    public void logout()
    {
        Session session = _request.getSession(false);
        // Skips invalidation when there is no session or it is already invalidated.
        if (session != null && !session.isInvalidated()) {
            session.invalidate();
        }
    }

    @Override
    public User findUser(String username)
    {
        return _persistentStorageService.findUniqueWithNamedQuery("User.byUsername", QueryParameters.with("username", username).getParameters());
    }

    @Override
    public void addUser(User user)
    {
        // The user arrives with a plaintext password and is persisted only after hashPassword has
        // replaced it with the hash, salt and iteration count.
        hashPassword(user);
        _persistentStorageService.create(user);
    }

    @Override
    public boolean hasUsers()
    {
        return _persistentStorageService.hasEntries(User.class);
    }

    @Override
    public void deleteUsers()
    {
        _persistentStorageService.deleteAll(User.class);
    }
}
