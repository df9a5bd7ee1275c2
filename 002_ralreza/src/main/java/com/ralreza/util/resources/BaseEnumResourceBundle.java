package com.ralreza.util.resources;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A bundle whose keys are the constants of the enum T that its subclass names.
 */
public class BaseEnumResourceBundle<T extends ResourceEnum> extends BaseFsResourceBundle {

    protected BaseEnumResourceBundle(final boolean includeCommonRB) {
        super(includeCommonRB);
    }

    /**
     * The constants of T that this bundle holds, in declaration order.
     */
    public Set<ResourceEnum> enumKeySet() {
        final Set<ResourceEnum> keys = new LinkedHashSet<>();
        for (final ResourceEnum key : getEnumClass().getEnumConstants()) {
            if (containsKey(key.getKey())) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * T as the nearest parameterized superclass names it, for example LoggingRBResourceEnum for
     * LoggingRB.
     */
    private Class<? extends ResourceEnum> getEnumClass() {
        Class<?> type = getClass();
        while (true) {
            final Type superclass = type.getGenericSuperclass();
            if (superclass instanceof ParameterizedType) {
                return ((Class<?>) ((ParameterizedType) superclass).getActualTypeArguments()[0]).asSubclass(ResourceEnum.class);
            }
            type = type.getSuperclass();
        }
    }
}
