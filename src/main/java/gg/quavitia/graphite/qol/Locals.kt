/*
 * Holds a shared command recorder; reading it before assignment throws
 * UninitializedPropertyAccessException.
 */
package gg.quavitia.graphite.qol

import net.prismclient.vulkan.api.command.CommandRecorder

lateinit var localCommandRecorder: CommandRecorder
