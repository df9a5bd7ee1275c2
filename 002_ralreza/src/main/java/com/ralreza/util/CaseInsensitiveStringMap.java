package com.ralreza.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} implementation that uses {@link String}s as keys and is
 * insensitive to case in the keys for lookups.<br/>
 * 
 * Note that {@link CaseInsensitiveStringMap#keySet() keys}
 * and {@link CaseInsensitiveStringMap#entrySet() entries} hold the keys
 * as they were inserted.<br>
 * 
 * Note also that because of the case-insensitive nature, only one of the
 * mappings will be present if two keys 'differ' only by case. The actual key
 * used to insert the mapping would be the last one used.
 */
public final class CaseInsensitiveStringMap<V> implements Map<String, V>, Cloneable
{
    /**
     * The {@link Locale} used for lower-casing keys.
     */
    private Locale _locale;
    
    /**
     * The backing {@link Map} for keys.
     */
    private Map<String, V> _map;

    /**
     * Maps normalized keys to actual keys used for insertion.
     */
    private Map<String, String> _normalizedKeyToOriginalKey;

    /**
     * If true, internal normalized key String objects are interned.
     */
    private boolean _internInternalNormalizedKeyStrings;

    /**
     * Constructs a new case-insensitive map that uses {@link Locale#ENGLISH}
     * for lower-casing.
     */
    public CaseInsensitiveStringMap()
    {
        this(null, false, null);
    }


    /**
     * Constructs a new case-insensitive map with no elements that uses 
     * {@link Locale#ENGLISH} for lower-casing.
     * 
     * @param internInternalNormalizedKeyStrings
     *            If true, internal normalized key String objects are interned.
     */
    public CaseInsensitiveStringMap(boolean internInternalNormalizedKeyStrings)
    {
        this(null, internInternalNormalizedKeyStrings, null);
    }


    /**
     * Constructs a new case-insensitive map using the key-value mappings in the
     * specified map that uses {@link Locale#ENGLISH} for lower-casing.
     * 
     * @param t
     *            The map with the initial key-value entries.
     */
    public <T extends Map<String, V> & Cloneable> CaseInsensitiveStringMap(T t)
    {
        this(null, false, t);
    }


    /**
     * Constructs a new case-insensitive map using the key-value mappings in the
     * specified map that uses the specified {@link Locale} for lower-casing.
     * 
     * @param locale
     *            The {@link Locale} to use for lower-casing.
     * 
     * @param internInternalNormalizedKeyStrings
     *            If true, internal normalized key String objects are interned.
     * 
     * @param t
     *            The map with the initial key-value entries.
     */
    public <T extends Map<String, V>> CaseInsensitiveStringMap( Locale locale, boolean internInternalNormalizedKeyStrings, T t )
    {
        // A null locale falls back to ENGLISH. The locale matters: a Turkish locale lowercases
        // "TITLE" with a dotless i, so it would not meet "title".
        _locale = ( locale == null ? Locale.ENGLISH : locale );
        _internInternalNormalizedKeyStrings = internInternalNormalizedKeyStrings;
        // Without an initial map, the backing LinkedHashMap keeps insertion order. With one, the
        // backing map is a HashMap copy, so its order is not kept.
        _map = ( t == null ? new LinkedHashMap<String, V>() : new HashMap<String, V>( t ) );
        _normalizedKeyToOriginalKey = new HashMap<String, String>();
        // If t holds keys differing only by case, both stay in the backing map, and the index
        // points to whichever one iteration reaches last.
        for ( String key : _map.keySet() )
        {
            putNormalizedKeyToKey(key);
        }
    }

    
    private final void putNormalizedKeyToKey(String key) 
    {
        String normalizedKey = normalizeKey(key);
        if ( _internInternalNormalizedKeyStrings )
        {
            normalizedKey = normalizedKey.intern();
        }
        _normalizedKeyToOriginalKey.put(normalizedKey, key);
    }
    

    private String getOriginalKey(Object lookupKey)
    {
        // An exact match skips normalizing, so a key given in its stored spelling is found
        // directly.
        if (_map.containsKey(lookupKey))
        {
            return (String)lookupKey;
        }
        
        String normalizedKey = normalizeKey(lookupKey);
        if (normalizedKey == null)
        {
            // Can't normalize the key we were given, TOSS UP YOUR HANDS!
            return null;
        }
        
        String originalKey = _normalizedKeyToOriginalKey.get(normalizedKey);
        if (originalKey == null)
        {
            // We can't do anything at this point, we don't have anything
            // normalizing to what was requested, at least return the
            // lookup key as the string supplied.
            return (String)lookupKey;
        }
        return originalKey;
    }

    
    private String normalizeKey(Object key)
    {
        String normalizedString = null;
        if (key instanceof String)
        {
            normalizedString = ((String)key).toLowerCase(_locale);
        }
        return normalizedString;
    }


    public int size()
    {
        return _map.size();
    }


    public boolean isEmpty()
    {
        return _map.isEmpty();
    }


    public boolean containsKey( Object key )
    {
        return _map.containsKey( getOriginalKey(key));
    }


    public boolean containsValue( Object value )
    {
        return _map.containsValue( value );
    }


    public V get( Object key )
    {
        return _map.get( getOriginalKey(key) );
    }


    public V put( String key, V value )
    {
        // Removing first drops the entry under any other case. For example, put("Foo") then
        // put("FOO") leaves one entry keyed "FOO" and returns the "Foo" value. This must run
        // before putNormalizedKeyToKey, because remove deletes the index entry.
        V t = remove(key);
        putNormalizedKeyToKey(key);
        _map.put( key, value );
        return t;
    }


    public V remove( Object key )
    {
        String originalKey = getOriginalKey(key);
        // The index is keyed by the lowercase of the given key, which equals that of the stored
        // spelling.
        String normalizedKey = normalizeKey(key);
        _normalizedKeyToOriginalKey.remove(normalizedKey);
        return _map.remove( originalKey );
    }


    public void putAll( Map<? extends String, ? extends V> m )
    {
        for ( Entry<? extends String, ? extends V> entry : m.entrySet() )
        {
            put( entry.getKey(), entry.getValue() );
        }
    }


    public void clear()
    {
        _normalizedKeyToOriginalKey.clear();
        _map.clear();
    }


    public Set<String> keySet()
    {
        // These are the backing map's own views: keys show their inserted case, and contains or
        // remove on them is case-sensitive.
        return _map.keySet();
    }


    public Collection<V> values()
    {
        return _map.values();
    }


    public Set<Entry<String, V>> entrySet()
    {
        return _map.entrySet();
    }


    @Override
    public int hashCode()
    {
        return ObjectUtil.hashCode( _locale.hashCode(), _map.hashCode() );
    }


    @Override
    public boolean equals( Object obj )
    {
        // The stored spellings count, so maps holding "Foo" and "foo" are unequal even though
        // their lookups agree.
        return obj instanceof CaseInsensitiveStringMap<?>
            && this._locale.equals( ( (CaseInsensitiveStringMap<?>) obj )._locale )
            && this._map.equals( ( (CaseInsensitiveStringMap<?>) obj )._map );
    }


    @SuppressWarnings( "unchecked" )
    @Override
    public CaseInsensitiveStringMap<V> clone()
    {
        try
        {
            CaseInsensitiveStringMap<V> clone = (CaseInsensitiveStringMap<V>) super.clone();
            clone._locale = (Locale) _locale.clone();
            clone._map = (Map<String, V>) ObjectUtil.clone( (Cloneable) _map );
            // A fresh index copy keeps the clone's puts and removes from changing this map's
            // index.
            clone._normalizedKeyToOriginalKey = new HashMap<String, String>(_normalizedKeyToOriginalKey);
            return clone;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new RuntimeException( "Exception during super.clone()", e );
        }
    }


    @Override
    public String toString()
    {
        return _map.toString();
    }
}
