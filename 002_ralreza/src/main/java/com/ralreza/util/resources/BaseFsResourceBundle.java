package com.ralreza.util.resources;

import com.ralreza.annotation.Obfuscation;
import com.ralreza.resources.CommonRB;
import com.ralreza.util.CaseInsensitiveStringMap;
import com.ralreza.util.FastProperties;
import com.ralreza.util.ObjectUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * <p>
 * A base {@link ResourceBundle} implementation that allows for matching/storing resource keys in a case-insensitive
 * manner. The resource bundle keys are stored in a case-preserved manner (thus allowing for the {@link #keySet()}
 * method to return resource bundle keys in the case used in the resource bundle files). The resources are loaded
 * lazily on first access.
 * </p>
 * <p>
 * See the "Threading" heading in {@link ResourceBundle} for additional information about thread safety and
 * synchronization considerations when subclassing {@link ResourceBundle}.
 * </p>
 */
@Obfuscation
public class BaseFsResourceBundle extends ResourceBundle implements FsResourceBundle {

    /**
     * Splits a leading five-character alphanumeric logging code from the message. For example,
     * "E1234=Failed" gives code "E1234" and message "Failed". "ERR=Failed" has only three
     * characters before '=', so the whole value is kept. DOTALL lets the message span line breaks.
     */
    private static final Pattern LOGGING_CODE_VALUE_PATTERN = Pattern.compile("^([0-9A-Za-z]{5})=(.*)$",
            Pattern.DOTALL);

    private final StateHolder _stateHolder = new StateHolder();
    private final boolean _includeCommonRB;

    protected BaseFsResourceBundle() {
        this(false);
    }

    protected BaseFsResourceBundle(boolean includeCommonRB) {
        _includeCommonRB = includeCommonRB;
    }

    /**
     * Default implementation returns the class name as the base name.
     */
    @Override
    public String getBaseName() {
        // The resource path at init is derived from this name alone. For example, "a.b.MyRB"
        // becomes "a/b/MyRB.properties", so each locale-specific subclass reads its own file.
        return this.getClass().getName();
    }

    @Override
    public final Properties toProperties() {
        // keySet() includes the parent's keys, so the result also holds the values this bundle
        // inherits.
        Properties fastProperties = new FastProperties();

        for (String key : keySet()) {
            String value = getString(key);
            fastProperties.setProperty(key, value);
        }

        return fastProperties;
    }

    @Override
    public final ResourceValueInfo getResourceValueInfo(String key) {
        // Case-insensitive lookup of this bundle's loaded entries only. Returns null for an
        // unknown key and never consults the parent.
        return _stateHolder.getMap().get(key);
    }

    @Override
    protected final Object handleGetObject(@Nonnull String key) {
        ResourceValueInfo resourceValueInfo = _stateHolder.getMap().get(key);
        return resourceValueInfo == null ? null : resourceValueInfo.getObject();
    }

    @Override
    @Nonnull
    public final Enumeration<String> getKeys() {
        return Collections.enumeration(keySet());
    }

    @Override
    @Nonnull
    protected final SortedSet<String> handleKeySet() {
        // Read-only view, so callers cannot alter the cached local key set.
        return Collections.unmodifiableSortedSet(_stateHolder.getLocalKeySet());
    }

    @Override
    @Nonnull
    public final SortedSet<String> keySet() {
        // TreeSet sorts case-sensitively. Parent and local keys that differ only by case both
        // appear, and exact duplicates collapse.
        SortedSet<String> keySet = new TreeSet<>();

        if (parent != null) {
            keySet.addAll(parent.keySet());
        }

        keySet.addAll(handleKeySet());
        return keySet;
    }

    @Override
    public final SortedSet<String> keySetSubSet(String fromKey, String toKey) {
        // Works on a fresh copy: fromKey is inclusive and toKey exclusive. Throws
        // IllegalArgumentException if fromKey sorts after toKey.
        return keySet().subSet(fromKey, toKey);
    }

    @Override
    public boolean containsKey(@Nonnull String key) {
        // handleGetObject triggers the lazy load and matches the key regardless of case.
        if (handleGetObject(key) != null) {
            return true;
        }

        // Fall back to the parent (if we have one)

        return parent != null && parent.containsKey(key);
    }

    @Override
    public int hashCode() {
        // Two bundles are equal only when locale, base name and entry maps all match.
        return ObjectUtil.hashCode(getLocale(), getBaseName(), _stateHolder);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BaseFsResourceBundle
               && ObjectUtil.equals(getLocale(), ((BaseFsResourceBundle) obj).getLocale())
               && ObjectUtil.equals(getBaseName(), ((BaseFsResourceBundle) obj).getBaseName())
               && ObjectUtil.equals(_stateHolder, ((BaseFsResourceBundle) obj)._stateHolder);
    }

    private final class StateHolder {

        private final CaseInsensitiveStringMap<ResourceValueInfo> _keyToResourceValueInfo =
                new CaseInsensitiveStringMap<>();

        private final SortedSet<String> _localKeySet = new TreeSet<>();

        private volatile boolean _isLoaded;

        public final CaseInsensitiveStringMap<ResourceValueInfo> getMap() {
            lazyLoad();
            return _keyToResourceValueInfo;
        }

        public final SortedSet<String> getLocalKeySet() {
            lazyLoad();
            return _localKeySet;
        }

        private final void lazyLoad() {
            // The flag is set only after init() completes, so other threads see fully filled
            // collections. If init() throws, the flag stays false and the next access retries.
            if (!_isLoaded) {
                synchronized (this) {
                    if (!_isLoaded) {
                        init();
                        _isLoaded = true;
                    }
                }
            }
        }

        private final void init() {

            // We'll use an instance of ResourceBundle.Control to retrieve the resource name, then look for resources
            // whose names match that using the parent's class loader

            _keyToResourceValueInfo.clear();
            _localKeySet.clear();

            Control control = Control.getControl(Control.FORMAT_PROPERTIES);
            String resourceName = control.toResourceName(getBaseName(), "properties");
            ClassLoader classLoader = BaseFsResourceBundle.this.getClass().getClassLoader();

            // Load the common resources before anything else (if necessary)
            Properties propertiesDefaults;

            // CommonRB is excluded so it never uses itself as its own defaults.
            if (_includeCommonRB && !(BaseFsResourceBundle.this instanceof CommonRB)) {
                Locale locale = getLocale();
                CommonRB commonRB = CommonRB.getInstance(locale);
                // Each value keeps its logging code (getString would strip it), so the code is split
                // off once below. The nearest bundle of the CommonRB chain holding the key gives it.
                propertiesDefaults = new FastProperties();
                for (String key : commonRB.keySet()) {
                    ResourceValueInfo resourceValueInfo = null;
                    for (BaseFsResourceBundle bundle = commonRB; resourceValueInfo == null; bundle = (BaseFsResourceBundle) bundle.parent) {
                        resourceValueInfo = bundle.getResourceValueInfo(key);
                    }
                    propertiesDefaults.setProperty(key, resourceValueInfo.toString());
                }
            } else {
                propertiesDefaults = null;
            }

            FastProperties properties;

            // Copy from common resources (this effectively copies parent values)

            properties = new FastProperties(propertiesDefaults);

            // Now find the resource URL, and try to open+read it

            URL resourceURL = classLoader.getResource(resourceName);

            // A missing file is an error, not an empty bundle.
            if (resourceURL == null) {
                throw new IllegalStateException("Could not find resource: " + resourceName);
            }

            try (InputStream resourceStream = resourceURL.openStream()) {
                properties.load(resourceStream);
            } catch (IOException e) {
                throw new IllegalStateException("Could not load resources for: " + resourceName, e);
            }

            // Load messages and logging codes (if any exist)

            loadMessagesAndLoggingCodes(properties);

            // Get the local key set (everything in here except the parent -- if any)

            _localKeySet.addAll(_keyToResourceValueInfo.keySet());
        }

        private final void loadMessagesAndLoggingCodes(FastProperties properties) {

            // Every value, including the common defaults, is checked for a logging code.
            for (String propertyName : properties.stringPropertyNames()) {

                String originalValue = properties.getProperty(propertyName);

                // If the value contains a logging code, extract the message (sans logging code)

                Matcher matcher = LOGGING_CODE_VALUE_PATTERN.matcher(originalValue);
                String loggingCode;
                String newValue;

                if (matcher.matches()) {
                    loggingCode = matcher.group(1);
                    newValue = matcher.group(2);
                } else {
                    loggingCode = null;
                    newValue = originalValue;
                }

                ResourceValueInfo resourceValueInfo = new ResourceValueInfo(newValue, loggingCode);
                // Keys that differ only by case share one slot, so the last one iterated wins.
                _keyToResourceValueInfo.put(propertyName, resourceValueInfo);
            }
        }

        @Override
        public final int hashCode() {
            return getMap().hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            return obj instanceof StateHolder
                   && ObjectUtil.equals(getMap(), ((StateHolder) obj).getMap());
        }

        @Override
        public final String toString() {
            return _keyToResourceValueInfo.toString();
        }
    }
}
