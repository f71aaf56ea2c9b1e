// Stands in for the unavailable net.prismclient.vulkan wrapper library (core types).
package net.prismclient.vulkan.api.core

class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    val encoded: Int get() = (major shl 22) or (minor shl 12) or patch

    override fun compareTo(other: Version): Int = Integer.compareUnsigned(encoded, other.encoded)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        val v1_3 = Version(1, 3, 0)

        fun decode(encoded: Int) = Version(encoded ushr 22 and 0x7f, encoded ushr 12 and 0x3ff, encoded and 0xfff)
    }
}

open class VulkanException(message: String) : RuntimeException(message)

class VulkanResultException(val resultCode: Int, operation: String) : VulkanException("$operation failed: VkResult $resultCode")
