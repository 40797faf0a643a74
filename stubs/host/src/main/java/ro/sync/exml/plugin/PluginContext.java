// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug-in field the host may fill in. The fields are self-initialised, so the stand-in
 * injects nothing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PluginContext {
}
