// Stand-in for Gradle's Kotlin DSL extensions, which no registry serves:
// just the two members that TouchlabPlugin calls, on the real Gradle API.
package org.gradle.kotlin.dsl

import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtraPropertiesExtension

fun RepositoryHandler.maven(url: Any): MavenArtifactRepository = maven { it.setUrl(url) }

val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties
