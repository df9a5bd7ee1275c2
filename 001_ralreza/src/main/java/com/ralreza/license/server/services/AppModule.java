/*
 * Tapestry IoC module for the license server. It binds each service interface to its
 * implementation and creates the lock at registry start-up. It also sets application defaults and
 * builds a Messages service that follows each request's locale. Hibernate is pointed at an HSQLDB
 * file database under WORK_PATH, PersistentStorageService gets commit advice for its @CommitAfter
 * methods, and AccessFilter is placed in the component request pipeline. WORK_PATH is resolved
 * once, when the class loads, against the working folder of that moment.
 */
package com.ralreza.license.server.services;

import com.ralreza.license.server.services.internal.AuthenticationServiceImpl;
import com.ralreza.license.server.services.internal.LeaseServiceImpl;
import com.ralreza.license.server.services.internal.LicenseServiceImpl;
import com.ralreza.license.server.services.internal.LockServiceImpl;
import com.ralreza.license.server.services.internal.NonceServiceImpl;
import com.ralreza.license.server.services.internal.PersistentStorageServiceImpl;
import com.ralreza.license.server.services.internal.SignerServiceImpl;
import com.ralreza.license.server.services.internal.SystemInfoServiceImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.apache.tapestry5.SymbolConstants;
import org.apache.tapestry5.commons.MappedConfiguration;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.commons.OrderedConfiguration;
import org.apache.tapestry5.hibernate.HibernateConfigurer;
import org.apache.tapestry5.hibernate.HibernateSessionSource;
import org.apache.tapestry5.hibernate.HibernateTransactionAdvisor;
import org.apache.tapestry5.ioc.MethodAdviceReceiver;
import org.apache.tapestry5.ioc.ServiceBinder;
import org.apache.tapestry5.ioc.annotations.Contribute;
import org.apache.tapestry5.ioc.annotations.Match;
import org.apache.tapestry5.ioc.annotations.Startup;
import org.apache.tapestry5.ioc.services.ApplicationDefaults;
import org.apache.tapestry5.ioc.services.SymbolProvider;
import org.apache.tapestry5.ioc.services.ThreadLocale;
import org.apache.tapestry5.services.ComponentRequestFilter;
import org.apache.tapestry5.services.ComponentRequestHandler;
import org.apache.tapestry5.services.messages.ComponentMessagesSource;
import org.apache.tapestry5.upload.services.UploadSymbols;

/**
 * The license server's services, read by Tapestry at start-up.
 */
public class AppModule
{
    /**
     * The work folder, given by the system property licenseServer.workPath (default: "work" in the
     * working folder). It holds the database and the lock file, and is part of the system
     * identifier.
     */
    public static final String WORK_PATH = new File(System.getProperty("licenseServer.workPath", "work")).getAbsolutePath();

    public static void bind(ServiceBinder binder)
    {
        // Only these seven interfaces are bound. LockServiceImpl is not bound here;
        // startLockService obtains it through getInstance instead.
        binder.bind(AuthenticationService.class, AuthenticationServiceImpl.class);
        binder.bind(LeaseService.class, LeaseServiceImpl.class);
        binder.bind(LicenseService.class, LicenseServiceImpl.class);
        binder.bind(NonceService.class, NonceServiceImpl.class);
        binder.bind(PersistentStorageService.class, PersistentStorageServiceImpl.class);
        binder.bind(SignerService.class, SignerServiceImpl.class);
        binder.bind(SystemInfoService.class, SystemInfoServiceImpl.class);
    }

    /**
     * Stops the server when another one runs on the work folder or the stored licenses were issued
     * for another system.
     */
    @Startup
    public static void startLockService(LicenseService licenseService, SystemInfoService systemInfoService)
    {
        // The returned instance is not kept. @Startup makes Tapestry run this call when the
        // registry starts, with the license and system-info services already built.
        LockServiceImpl.getInstance(licenseService, systemInfoService, WORK_PATH);
    }

    @Contribute(SymbolProvider.class)
    @ApplicationDefaults
    public static void contributeApplicationDefaults(MappedConfiguration<String, Object> configuration)
    {
        configuration.add(SymbolConstants.SUPPORTED_LOCALES, "en");
        configuration.add(SymbolConstants.JAVASCRIPT_INFRASTRUCTURE_PROVIDER, "jquery");
        // Client-side state is only needed within one run of the server.
        configuration.add(SymbolConstants.HMAC_PASSPHRASE, UUID.randomUUID().toString());
        // The licenses table keeps at most 8192 bytes of a license file.
        configuration.add(UploadSymbols.FILESIZE_MAX, 8192);
    }

    /**
     * The application catalog in the locale of the current request.
     */
    public static Messages buildMessages(final ComponentMessagesSource componentMessagesSource, final ThreadLocale threadLocale)
    {
        // The handler fetches the application catalog on every method call, so this single service
        // answers in the locale of whichever request is current. It does not pin the locale that
        // was current when the service was built.
        return (Messages) Proxy.newProxyInstance(Messages.class.getClassLoader(), new Class<?>[]{Messages.class},
                (proxy, method, arguments) -> method.invoke(componentMessagesSource.getApplicationCatalog(threadLocale.getLocale()), arguments));
    }

    @Contribute(HibernateSessionSource.class)
    public static void configureDatabase(OrderedConfiguration<HibernateConfigurer> configuration)
    {
        // "after:*" places this configurer after all the others, so its connection URL is the one
        // that holds. With the default work path and a server started in /srv, the URL becomes
        // jdbc:hsqldb:file:/srv/work/db/licenseserver;hsqldb.write_delay=false.
        configuration.add("WorkPathDatabase", hibernateConfiguration -> hibernateConfiguration.setProperty("hibernate.connection.url",
                "jdbc:hsqldb:file:" + WORK_PATH + "/db/licenseserver;hsqldb.write_delay=false"), "after:*");
    }

    @Match("PersistentStorageService")
    public static void adviseTransactions(HibernateTransactionAdvisor advisor, MethodAdviceReceiver receiver)
    {
        // @Match limits the advice to the service whose id is PersistentStorageService. Each of
        // its @CommitAfter methods commits the Hibernate transaction once it returns.
        advisor.addTransactionCommitAdvice(receiver);
    }

    @Contribute(ComponentRequestHandler.class)
    public static void contributeAccessFilter(OrderedConfiguration<ComponentRequestFilter> configuration)
    {
        // addInstance builds AccessFilter with its @Inject fields filled. The filter then sees
        // every page render and every component event before the page does.
        configuration.addInstance("AccessFilter", AccessFilter.class);
    }
}
