/*
 * Lazily builds and caches one value per GraphicsStateKey through a caller-supplied factory, and
 * counts how often that factory runs; clear passes each cached value to a callback before emptying
 * the map.
 */
package gg.quavitia.graphite.pipeline

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class RuntimePipelineCache<T> {
    private val pipelines = ConcurrentHashMap<GraphicsStateKey, T>()
    private val created = AtomicInteger()

    fun get(key: GraphicsStateKey): T? {
        return pipelines[key]
    }

    fun getOrCreate(key: GraphicsStateKey, factory: (GraphicsStateKey) -> T): T {
        // The lambda runs only for an absent key, so createdCount counts builds rather than
        // lookups, and clear does not reset it.
        return pipelines.computeIfAbsent(key) {
            created.incrementAndGet()
            factory(it)
        }
    }

    operator fun contains(key: GraphicsStateKey): Boolean {
        return pipelines.containsKey(key)
    }

    fun size(): Int {
        return pipelines.size
    }

    fun createdCount(): Int {
        return created.get()
    }

    fun clear(onRemove: (T) -> Unit = {}) {
        pipelines.values.forEach(onRemove)
        pipelines.clear()
    }
}
