package com.ralreza.util.resources;

import com.ralreza.resources.CommonRB;
import com.ralreza.resources.CommonRBResourceEnum;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * <p>
 * A base {@link ResourceBundle} implementation that automatically includes resource entries from the
 * {@link CommonRB} as fallbacks.
 * </p>
 * <p>
 * See the "Threading" heading in {@link ResourceBundle} for additional information about thread safety and
 * synchronization considerations when subclassing {@link ResourceBundle}.
 * </p>
 */
public class BaseFsPrimaryResourceBundle<T extends ResourceEnum> extends BaseEnumResourceBundle<T>
        implements FsPrimaryResourceBundle<T> {

    private final StateHolder _stateHolder = new StateHolder();

    protected BaseFsPrimaryResourceBundle() {
        // Passes true to the superclass constructor. In BaseFsResourceBundle that flag merges
        // CommonRB entries as property defaults.
        super(true);
    }

    @Override
    public final String getString(CommonRBResourceEnum key) {
        // These CommonRBResourceEnum overloads always read from the CommonRB for this bundle's
        // locale. They never read this bundle's own entries.
        return _stateHolder.getCommonRB().getString(key);
    }

    @Override
    public final String[] getStringArray(CommonRBResourceEnum key) {
        return _stateHolder.getCommonRB().getStringArray(key);
    }

    @Override
    public final Object getObject(CommonRBResourceEnum key) {
        return _stateHolder.getCommonRB().getObject(key);
    }

    @Override
    public final ResourceValueInfo getResourceValueInfo(CommonRBResourceEnum key) {
        return _stateHolder.getCommonRB().getResourceValueInfo(key);
    }

    @Override
    public final boolean containsKey(CommonRBResourceEnum key) {
        return _stateHolder.getCommonRB().containsKey(key);
    }

    @Override
    public final Set<ResourceEnum> enumKeySet() {
        // This bundle's enum keys come first, then the CommonRB keys. A key present in both keeps
        // its first position.
        Set<ResourceEnum> enumKeySet = new LinkedHashSet<>();
        enumKeySet.addAll(super.enumKeySet());
        enumKeySet.addAll(_stateHolder.getCommonRB().enumKeySet());

        return enumKeySet;
    }

    /**
     * Holds the CommonRB lazily, because getLocale() is only meaningful once the bundle has been
     * set up.
     */
    private final class StateHolder {

        private volatile CommonRB _commonRB;

        // Lazily loads the CommonRB for this bundle's locale (double-checked locking)
        public final CommonRB getCommonRB() {

            // Reads the volatile field once, so the fast path makes a single volatile read.
            CommonRB commonRB = _commonRB;

            if (commonRB == null) {
                // Locks the private holder rather than the bundle, so outside code can never hold
                // this lock.
                synchronized (this) {
                    commonRB = _commonRB;
                    if (commonRB == null) {
                        Locale locale = getLocale();
                        // The volatile write publishes a fully built instance. If getInstance
                        // throws, the field stays null and the next call retries.
                        _commonRB = CommonRB.getInstance(locale);

                        commonRB = _commonRB;
                    }
                }
            }

            return commonRB;
        }
    }
}
