/*
 * Tapestry component that shows this system's identifier from SystemInfoService and wires a
 * copy-to-clipboard button with tooltips.
 */
package com.ralreza.license.server.components;

import com.ralreza.license.server.services.SystemInfoService;

import javax.inject.Inject;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Import;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

@Import(module = {"fs/copy-to-clipboard", "bootstrap/tooltip"})
public class SystemIdentifier {

    @Environmental
    private JavaScriptSupport _javaScriptSupport;

    @Inject
    private Messages _messages;

    @Inject
    private SystemInfoService _systemInfoService;

    public String getSystemIdentifier() {
        return _systemInfoService.getSystemIdentifier();
    }

    @AfterRender
    void afterRender() {
        String copiedMessage = _messages.get("copied");
        String copyToMessage = _messages.get("copyToClipboard");
        // Passes the element id, the button id and the localized tooltip texts for before and
        // after copying; the ids are literal strings, so they must match the ids the component's
        // template renders.
        _javaScriptSupport.require("fs/copy-to-clipboard").with("systemIdentifier", "buttonId", copyToMessage, copiedMessage);
        _javaScriptSupport.require("bootstrap/tooltip");
    }
}
