/*
 * Wraps an injected Hibernate Session with generic helpers for create, merge, delete, listing all
 * rows of an entity class, and named queries. Named queries are looked up by name and their
 * parameters are bound from a map, which QueryParameters builds. Other services use these helpers
 * for every database access they make.
 */
package com.ralreza.license.server.services.internal;

import com.ralreza.license.server.services.PersistentStorageService;

import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.apache.tapestry5.ioc.annotations.Inject;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class PersistentStorageServiceImpl implements PersistentStorageService
{
    @Inject
    private Session session;
    
    @Override
    public <T> void create(T type) {
        // Flushing writes the insert at once, and refresh then reloads the entity so
        // database-assigned values appear on the caller's object.
        session.persist(type);
        session.flush();
        session.refresh(type);
    }

    @Override
    public <T> void deleteAll(Class<T> clazz)
    {
        // The HQL entity name is taken from the class's simple name. A bulk delete like this
        // removes rows without loading each entity.
        Query query = session.createQuery("DELETE FROM " + clazz.getSimpleName());
        query.executeUpdate();
        session.flush();
    }

    @Override
    public <T> void update(T t)
    {
        // merge copies the given state into the session; its return value is not used here.
        session.merge(t);
    }

    @Override
    public <T> boolean hasEntries(Class<T> clazz)
    {
        // Fetches at most one row, so the check stays cheap on large tables.
        List<T> list = createQuery(clazz).setMaxResults(1).setFirstResult(0).list();
        return !list.isEmpty();
    }

    private <T> Query<T> createQuery(Class<T> clazz)
    {
        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<T> criteria = builder.createQuery(clazz);
        criteria.from(clazz);
        Query<T> query = session.createQuery(criteria);
        if (query == null) {
            query = session.getSession().createQuery(criteria);
        }

        return query;
    }

    @Override
    public <T> T findUniqueWithNamedQuery(String name, Map<String, Object> parameters)
    {
        Query<?> query = getNamedQuery(name, parameters);
        // uniqueResult gives null when nothing matches and fails when more than one row matches.
        return (T) query.uniqueResult();
    }

    private Query<?> getNamedQuery(String name, Map<String, Object> parameters)
    {
        Query<?> query = session.getNamedQuery(name);
        if (query == null) {
            query = session.getSession().getNamedQuery(name);
        }

        // Each map entry is bound as a named parameter, in the map's iteration order.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            query.setParameter(entry.getKey(), entry.getValue());
        }

        return query;
    }

    @Override
    public <T> List<T> list(Class<T> clazz)
    {
        return createQuery(clazz).getResultList();
    }

    @Override
    public void deleteWithNamedQuery(String name, Map<String, Object> parameters)
    {
        Query<?> query = getNamedQuery(name, parameters);
        query.executeUpdate();
    }

    @Override
    public <T> List<T> findWithNamedQuery(String namedQuery, Map<String, Object> namedParameters)
    {
        Query<?> query = getNamedQuery(namedQuery, namedParameters);
        return (List<T>) query.list();
    }

    @Override
    public <T> void delete(T t)
    {
        session.delete(t);
    }
}
