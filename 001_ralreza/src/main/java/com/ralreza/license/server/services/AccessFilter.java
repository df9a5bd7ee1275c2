package com.ralreza.license.server.services;

import com.ralreza.license.annotations.Api;
import com.ralreza.license.annotations.PublicPage;
import com.ralreza.license.server.pages.Login;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry5.http.services.RequestGlobals;
import org.apache.tapestry5.http.services.Response;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.ComponentEventRequestParameters;
import org.apache.tapestry5.services.ComponentRequestFilter;
import org.apache.tapestry5.services.ComponentRequestHandler;
import org.apache.tapestry5.services.ComponentSource;
import org.apache.tapestry5.services.PageRenderLinkSource;
import org.apache.tapestry5.services.PageRenderRequestParameters;

/**
 * Lets a request reach its page only when the page is public, an API page whose request is
 * signed, or any other page with an administrator logged in; others go to Login.
 */
public class AccessFilter implements ComponentRequestFilter
{
    @Inject
    private ComponentSource componentSource;

    @Inject
    private AuthenticationService authenticationService;

    @Inject
    private SignerService signerService;

    @Inject
    private RequestGlobals requestGlobals;

    @Inject
    private Response response;

    @Inject
    private PageRenderLinkSource pageRenderLinkSource;

    @Override
    public void handleComponentEvent(ComponentEventRequestParameters parameters, ComponentRequestHandler handler) throws IOException
    {
        // The event runs on the components of the containing page, so both pages must let the caller
        // in; one page is judged once, since a signed request's nonce is used up by its check.
        String activePageName = parameters.getActivePageName();
        String containingPageName = parameters.getContainingPageName();
        if (isAllowed(containingPageName) && (containingPageName.equalsIgnoreCase(activePageName) || isAllowed(activePageName)))
        {
            handler.handleComponentEvent(parameters);
        }
    }

    @Override
    public void handlePageRender(PageRenderRequestParameters parameters, ComponentRequestHandler handler) throws IOException
    {
        if (isAllowed(parameters.getLogicalPageName()))
        {
            handler.handlePageRender(parameters);
        }
    }

    private boolean isAllowed(String pageName) throws IOException
    {
        Class<?> pageClass = componentSource.getPage(pageName).getClass();
        if (pageClass.isAnnotationPresent(PublicPage.class))
        {
            return true;
        }
        if (pageClass.isAnnotationPresent(Api.class))
        {
            if (signerService.isSigned(requestGlobals.getHTTPServletRequest()))
            {
                return true;
            }
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The request is not signed");
            return false;
        }
        if (authenticationService.isLoggedIn())
        {
            return true;
        }
        response.sendRedirect(pageRenderLinkSource.createPageRenderLink(Login.class));
        return false;
    }
}
