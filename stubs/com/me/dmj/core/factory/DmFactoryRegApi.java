// Stand-in for the server framework (not available from any registry): a module's registration
// with the factory. DmFactoryProvider.register reads its @DmFactoryRegIdentifier methods, then
// calls register().
package com.me.dmj.core.factory;

public interface DmFactoryRegApi {

	/**
	 * Called once the module's classes are registered; does nothing unless overridden.
	 */
	default void register() {
	}
}
