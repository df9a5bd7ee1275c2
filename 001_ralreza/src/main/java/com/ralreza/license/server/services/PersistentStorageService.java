/*
 * Declares generic create, read, update and delete operations over entity classes and named
 * queries. The @CommitAfter marks take effect through the transaction advice that AppModule adds,
 * so only the marked writes commit and the reads carry no mark.
 */
package com.ralreza.license.server.services;

import java.util.List;
import java.util.Map;

import org.apache.tapestry5.hibernate.annotations.CommitAfter;

/**
 * The entities in the database. Each write is committed when it returns.
 */
public interface PersistentStorageService
{
    @CommitAfter
    <T> void create(T type);

    @CommitAfter
    <T> void deleteAll(Class<T> clazz);

    @CommitAfter
    <T> void update(T t);

    <T> boolean hasEntries(Class<T> clazz);

    <T> T findUniqueWithNamedQuery(String name, Map<String, Object> parameters);

    <T> List<T> list(Class<T> clazz);

    @CommitAfter
    void deleteWithNamedQuery(String name, Map<String, Object> parameters);

    <T> List<T> findWithNamedQuery(String namedQuery, Map<String, Object> namedParameters);

    @CommitAfter
    <T> void delete(T t);
}
