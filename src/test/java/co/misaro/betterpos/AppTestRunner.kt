package co.misaro.betterpos

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric, starting the app the way Android starts a process: the manifest's content providers
 * (androidx.startup's InitializationProvider, which initializes WorkManager) are installed before
 * the manifest's Application runs onCreate. Each test is a new process, so the process-wide
 * instances of androidx.startup and WorkManager left by the previous test are dropped first.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        mapOf(
            "androidx.startup.AppInitializer" to listOf("sInstance"),
            "androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance"),
        ).forEach { (type, fields) ->
            val loaded = sandbox.bootstrappedClass<Any>(Class.forName(type))
            fields.forEach { loaded.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
