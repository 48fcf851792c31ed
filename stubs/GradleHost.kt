// Stand-in for the Gradle host, which can't be had here: it does Gradle's part and no more.
// From a directory's gradle.properties it makes a real Settings with the Gradle API's own classes,
// applies the plugin by its id, as a build's plugins { id(...) } would, and prints each repository's URL.
package stubs

import java.io.File
import java.util.Properties
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.initialization.DefaultGradleProperties
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.instantiation.InstantiatorFactory
import org.gradle.internal.resource.StringTextResource
import org.gradle.testfixtures.ProjectBuilder

fun createSettings(dir: File): SettingsInternal {
    val gradle = ProjectBuilder.builder().build().gradle as GradleInternal
    val properties = Properties()
    // Only this directory's gradle.properties is read; Gradle also merges the user-home
    // gradle.properties and -P flags.
    File(dir, "gradle.properties").takeIf { it.exists() }?.reader()?.use { properties.load(it) }
    @Suppress("UNCHECKED_CAST")
    val gradleProperties = DefaultGradleProperties(emptyMap(), properties as Map<String, Any>)
    val script = TextResourceScriptSource(StringTextResource("settings", ""))
    val services = gradle.services
    val instantiator = services.get(InstantiatorFactory::class.java).decorateLenient(services)
    return SettingsFactory(instantiator, services, services.get(ScriptHandlerFactory::class.java))
            .createSettings(gradle, dir, script, gradleProperties, gradle.startParameter, gradle.classLoaderScope).settings
}

fun main(args: Array<String>) {
    val settings = createSettings(File(args[0]))
    settings.pluginManager.apply("co.touchlab.faktory.access")
    (settings.pluginManagement.repositories + settings.dependencyResolutionManagement.repositories)
            .forEach { println((it as MavenArtifactRepository).url) }
}
