package gg.quavitia.graphite.pipeline

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to RuntimeDescriptorBinding.set.
internal object RuntimeGraphicsPipelineFactoryDescriptorBindingsClosure2 : PropertyReference1Impl(
    gg.quavitia.graphite.pipeline.RuntimeDescriptorBinding::class.java, "set", "getSet()I", 0) {
    override fun get(receiver: Any?): Any? = (receiver as gg.quavitia.graphite.pipeline.RuntimeDescriptorBinding).set
}
