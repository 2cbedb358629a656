package com.lorvitia.studio;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity so the page can find the plugin by name; it offers no method.
 */
@CapacitorPlugin(name = "AccountAuth")
public class AccountAuthPlugin extends Plugin {
}
