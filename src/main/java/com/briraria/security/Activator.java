/*
 * Eclipse plug-in activator that adds nothing to the lifecycle it inherits from Plugin.
 */
package com.briraria.security;

import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

}
