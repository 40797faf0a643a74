package com.valtevik.tasks.files.locking;

/**
 * Shared holder for the locking of task files. The locks themselves are taken and renewed by the
 * lock handler the host asks for (<code>tasks.files.FusionLockHandlerFactoryPluginExtension</code>), 
 * so nothing is kept here.
 */
public class FusionLocker {
}
