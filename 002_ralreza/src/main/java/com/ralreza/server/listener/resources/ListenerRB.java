package com.ralreza.server.listener.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

/**
 * Resource bundle of listener messages, keyed by {@link ListenerRBResourceEnum}.
 */
public class ListenerRB extends BaseFsPrimaryResourceBundle<ListenerRBResourceEnum>
{
}
