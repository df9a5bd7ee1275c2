/*
 * Customizes Hibernate's HSQL dialect so sequence drops tolerate missing sequences and constraints
 * are not dropped separately.
 */
package com.ralreza.hibernate.dialect;

public class HSQLDialect extends org.hibernate.dialect.HSQLDialect {
    @Override
    protected String getDropSequenceString(String sequenceName) {
        return "drop sequence if exists " + sequenceName;
    }

    @Override
    public boolean dropConstraints() {
        return false;
    }
}
