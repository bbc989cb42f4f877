/*
 * Both maps are touched only inside synchronized methods, so registering and looking up can happen
 * on any thread.
 */
package com.taptap.sdk.servicemanager

/**
 * Registry of the SDK's services: each interface maps to the implementations that modules register,
 * and a lookup gives one shared instance of the first of them.
 */
object ServiceManager {
    interface Service

    private val implementations = HashMap<Class<out Service>, Set<Class<out Service>>>()
    private val instances = HashMap<Class<out Service>, Service>()

    @Synchronized
    fun register(services: Map<Class<out Service>, Set<Class<out Service>>>) {
        // Merging keeps implementations registered earlier, and a class registered again appears
        // once, because sets hold it once.
        services.forEach { (service, impls) ->
            implementations[service] = (implementations[service] ?: emptySet()) + impls
        }
    }

    @Synchronized
    fun <T : Service> getService(service: Class<T>): T? {
        val impl = implementations[service]?.firstOrNull() ?: return null
        // One instance per implementation class is built with its no-arg constructor and then
        // cached; a class without such a constructor throws here.
        return service.cast(instances.getOrPut(impl) { impl.getDeclaredConstructor().newInstance() })
    }
}
