package gg.quavitia.graphite.pipeline

// Orders descriptor bindings by their binding index.
class RuntimeGraphicsPipelineFactoryDescriptorSetLayoutsLambdaInlinedSortedByClosure0x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
    val first = a as gg.quavitia.graphite.pipeline.RuntimeDescriptorBinding
    val second = b as gg.quavitia.graphite.pipeline.RuntimeDescriptorBinding
    return compareValues(first.binding, second.binding)
}
}
