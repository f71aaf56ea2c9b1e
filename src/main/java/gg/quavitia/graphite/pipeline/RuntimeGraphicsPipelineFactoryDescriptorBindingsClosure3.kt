package gg.quavitia.graphite.pipeline

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to RuntimeDescriptorBinding.binding.
internal object RuntimeGraphicsPipelineFactoryDescriptorBindingsClosure3 : PropertyReference1Impl(
    gg.quavitia.graphite.pipeline.RuntimeDescriptorBinding::class.java, "binding", "getBinding()I", 0) {
    override fun get(receiver: Any?): Any? = (receiver as gg.quavitia.graphite.pipeline.RuntimeDescriptorBinding).binding
}
