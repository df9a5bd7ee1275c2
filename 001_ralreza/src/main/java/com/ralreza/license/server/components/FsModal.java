/*
 * Tapestry component wrapping a modal element whose client id comes from a parameter and defaults
 * to the component's id. After rendering, it activates the element through the fsModal JavaScript
 * module. hide() queues a fsModal hide call only for Ajax requests, so on a normal request it does
 * nothing.
 */
package com.ralreza.license.server.components;

import org.apache.tapestry5.ClientElement;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;
import org.apache.tapestry5.services.ajax.JavaScriptCallback;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class FsModal implements ClientElement {

    /**
     * The client id of the modal element.
     */
    @Parameter(name = "componentClientId", value = "prop:componentResources.id", defaultPrefix = "literal")
    private String _componentClientId;

    @Environmental
    private JavaScriptSupport _javaScriptSupport;

    @Inject
    private AjaxResponseRenderer _ajaxResponseRenderer;

    @Inject
    private Request _request;

    @Override
    public String getClientId() {
        // Returns the parameter value so containers and scripts can address the modal element.
        return _componentClientId;
    }

    /**
     * Hide the modal. If the request is an ajax request, this method adds a javascript callback
     * to hide the modal. 
     */
    public void hide() {
        if (_request.isXHR()) {
            _ajaxResponseRenderer.addCallback(makeScriptToHideModal());
        }
    }

    @AfterRender
    void afterRender() {
        _javaScriptSupport.require("fsModal").invoke("activate").with(_componentClientId);
    }

    private JavaScriptCallback makeScriptToHideModal() {
        // The callback ignores its argument and uses the _javaScriptSupport field taken from the
        // render environment.
        return javaScriptSupport -> _javaScriptSupport.require("fsModal").invoke("hide")
                .with(_componentClientId);
    }
}
